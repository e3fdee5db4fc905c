/*
 * Checks how evalArguments reads "--name=value" options: the default lifecycle flags,
 * case-insensitive true and false values, the topology name, and the context name with
 * --context_param pairs that become override properties.
 */
package org.talend.libs.tbd.ee.libstorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class ArgumentsTest {

    /**
     * Fresh helpers submit, monitor and kill on exit, but do not kill an existing topology; "TRUE"
     * parses as true, "false" and "no" as false, and the unknown option is ignored without an
     * error.
     */
    @Test
    public void lifecycleFlagsTopologyNameAndInspect() {
        LocalStormJobRunHelper helper = new LocalStormJobRunHelper();
        assertFalse(helper.getDoKillAlreadyExisting());
        assertTrue(helper.getDoSubmit() && helper.getDoMonitor() && helper.getDoKillOnExit());

        helper.evalArguments(new String[] { "--killAlreadyExisting=TRUE", "--submit=false", "--monitor=no",
                "--killOnExit=false", "--topologyName=job", "--inspect=true", "--unknown=1" });
        assertTrue(helper.getDoKillAlreadyExisting());
        assertFalse(helper.getDoSubmit() || helper.getDoMonitor() || helper.getDoKillOnExit());
        assertEquals("job", helper.getTopologyName());
        assertTrue(helper.getDoInspect());
    }

    /**
     * Each --context_param takes the next argument and splits it at the first '=', so "a=b=c" maps
     * a to "b=c"; "noPair" and the trailing bare --context_param add nothing, which leaves 4
     * properties.
     */
    @Test
    public void contextAndContextParams() {
        LocalStormJobRunHelper helper = new LocalStormJobRunHelper();
        assertTrue(helper.isDefaultContext());

        helper.evalArguments(new String[] { "--context=Prod", "--context_param", "a=b=c", "--context_param", "noPair",
                "--context_param", "tab=a\\tb\\nc", "--context_param", "all=\\t\\b\\f\\r\\'\\n\\\\",
                "--context_param", "backslash=\\\\n", "--context_param" });
        assertEquals("Prod", helper.getContextName());
        assertFalse(helper.isDefaultContext());
        Properties properties = helper.getOverrideProperties();
        assertEquals("b=c", properties.get("a"));
        assertEquals("a\tb\nc", properties.get("tab"));
        // The escapes \t \b \f \r \' \n and \\ are decoded to their characters.
        assertEquals("\t\b\f\r'\n\\", properties.get("all"));
        // The value arrives as two backslashes then n; \\ decodes to one backslash first, so the
        // result is a backslash followed by n, not a newline.
        assertEquals("\\n", properties.get("backslash"));
        assertEquals(4, properties.size());
    }
}
