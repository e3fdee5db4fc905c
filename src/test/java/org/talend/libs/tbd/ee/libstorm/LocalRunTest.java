/*
 * Runs the example job in a local cluster and checks that DRPC hands back exactly the kept rows;
 * ClusterRunIT reuses assertRowsComeBack for its cluster runs.
 */
package org.talend.libs.tbd.ee.libstorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import backtype.storm.generated.DRPCExecutionException;

import org.json.simple.JSONValue;
import org.junit.Test;
import org.talend.libs.tbd.ee.libstorm.example.Example;

public class LocalRunTest {

    /** Runs the helper with the example's monitor, which ends the run once every kept row came back. */
    static void assertRowsComeBack(StormJobRunHelper helper) throws Exception {
        Example.Monitor monitor = new Example.Monitor();
        helper.setTopologyMonitor(monitor);
        try {
            helper.runStorm();
            // Reached only if runStorm returns normally, which means the monitor never saw all the
            // kept rows.
            fail("the monitor ends the run");
        } catch (DRPCExecutionException end) {
            // The rows summed over every monitor call must be ids 2, 4 and 6 with their names, in
            // that order.
            assertEquals("[[2,\"name2\"],[4,\"name4\"],[6,\"name6\"]]", JSONValue.toJSONString(monitor.rows));
        }
    }

    @Test
    public void runStormReadsTheKeptRowsBackThroughTheLocalDrpcServer() throws Exception {
        LocalStormJobRunHelper helper = new LocalStormJobRunHelper();
        helper.evalArguments(new String[] { "--topologyName=local-run" });
        helper.setTopologyInitializer(new Example.Initializer());
        try {
            assertRowsComeBack(helper);
        } finally {
            // Runs in finally so the local cluster's threads are stopped even when the assertion
            // fails.
            helper.getTopologyContext().getLocalCluster().shutdown();
        }
    }
}
