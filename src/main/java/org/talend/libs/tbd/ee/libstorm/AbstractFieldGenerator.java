package org.talend.libs.tbd.ee.libstorm;

import java.io.Serializable;

/**
 * A class used to generate the field value during tuples creation. This class is abstract and the getNext method must
 * be overridden to actually generate the value.
 */
public abstract class AbstractFieldGenerator implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the value for one field of the next tuple being created; the generator must stay
     * Serializable.
     */
    public abstract Object getNext();
}
