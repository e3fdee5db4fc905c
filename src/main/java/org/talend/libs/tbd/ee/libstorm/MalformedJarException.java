package org.talend.libs.tbd.ee.libstorm;

/**
 * Exception thrown if the jar to be uploaded doesn't match a standard format (e.g. not same extension)
 */
public class MalformedJarException extends Exception {
    
}
