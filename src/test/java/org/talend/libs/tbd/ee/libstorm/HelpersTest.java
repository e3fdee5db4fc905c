/*
 * Exercises StormJobRunHelper without a running topology: the text inspect prints, the need for an
 * initializer, a run that neither submits nor monitors, the monitor timeout that shuts the local
 * DRPC server down, and the check on the jar path.
 */
package org.talend.libs.tbd.ee.libstorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import backtype.storm.ILocalDRPC;
import backtype.storm.generated.DRPCExecutionException;
import backtype.storm.utils.ServiceRegistry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class HelpersTest {

    /**
     * Captures inspect output in memory; autoflush makes sure everything printed has reached the
     * buffer before it is read.
     */
    private static String inspect(StormJobRunHelper helper) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        helper.inspect(new PrintStream(printed, true));
        return printed.toString();
    }

    @Test
    public void inspectPrintsEachHelpersSettingsBetweenTheMarkers() {
        LocalStormJobRunHelper local = new LocalStormJobRunHelper();
        local.evalArguments(new String[] { "--topologyName=local-job" });
        assertEquals(String.format("== inspect start ==%n{%n  \"LOCALMODE\": \"true\",%n"
                + "  \"STORM_TOPOLOGY_NAME\": \"local-job\"%n}%n== inspect end ==%n"), inspect(local));

        ClusterStormJobRunHelper cluster = new ClusterStormJobRunHelper();
        cluster.evalArguments(new String[] { "--topologyName=cluster-job" });
        cluster.setNimbusHost("nimbus.example");
        cluster.setNimbusThriftPort(6628);
        cluster.setDrpcServer("drpc.example");
        cluster.setDrpcPort(3775);
        assertEquals(String.format("== inspect start ==%n{%n  \"NIMBUSHOST\": \"nimbus.example\",%n"
                + "  \"NIMBUSPORT\": \"6628\",%n  \"DRPCHOST\": \"drpc.example\",%n  \"DRPCPORT\": \"3775\",%n"
                + "  \"LOCALMODE\": \"false\",%n  \"STORM_TOPOLOGY_NAME\": \"cluster-job\"%n}%n== inspect end ==%n"),
                inspect(cluster));
    }

    /**
     * runStorm on a helper that has no initializer fails with NullPointerException.
     */
    @Test(expected = NullPointerException.class)
    public void runStormNeedsAnInitializer() throws Exception {
        new LocalStormJobRunHelper().runStorm();
    }

    @Test
    public void runStormWithoutSubmitAndMonitorReturnsZeroAndSubmitsNothing() throws Exception {
        // no Nimbus answers on port 1: a submit would fail
        ClusterStormJobRunHelper helper = new ClusterStormJobRunHelper();
        helper.setNimbusHost("127.0.0.1");
        helper.setNimbusThriftPort(1);
        helper.evalArguments(new String[] { "--submit=false", "--monitor=false", "--killOnExit=false" });
        // A one-element array lets the lambda record the call, since a captured local must be
        // effectively final.
        boolean[] initialized = { false };
        helper.setTopologyInitializer(ctx -> initialized[0] = true);
        // The initializer still runs although nothing is submitted or monitored, and the status is
        // 0.
        assertEquals(0, helper.runStorm());
        assertTrue(initialized[0]);
    }

    /**
     * The 20-second limit fails the test if the monitor never ends the run.
     */
    @Test(timeout = 20000)
    public void monitorTimeoutShutsTheLocalDrpcServerDown() throws Exception {
        LocalStormJobRunHelper helper = new LocalStormJobRunHelper();
        helper.evalArguments(new String[] { "--submit=false" });
        // The elapsed-time check below treats this timeout as seconds.
        helper.setMonitorTimeout(2);
        // as a DRPC stream does, the initializer creates the local DRPC server
        helper.setTopologyInitializer(ctx -> ctx.getLocalDrpcServer());
        helper.setTopologyMonitor((drpcServer, topologyName) -> {
            // The local DRPC server is looked up by its service id; once it is no longer
            // registered, the server has been shut down and the monitor ends the run.
            if (ServiceRegistry.getService(((ILocalDRPC) drpcServer).getServiceId()) == null) {
                throw new DRPCExecutionException("shut down");
            }
        });
        long start = System.currentTimeMillis();
        try {
            helper.runStorm();
            fail("the monitor ends the run");
        } catch (DRPCExecutionException end) {
            // The run lasted at least 2000 ms, so the server went down only after the 2-second
            // timeout.
            assertTrue(System.currentTimeMillis() - start >= 2000);
        }
    }

    @Test
    public void setJarToSubmitRefusesAPathThatIsNotAJar() throws Exception {
        ClusterStormJobRunHelper helper = new ClusterStormJobRunHelper();
        helper.setJarToSubmit("target/job.jar");
        try {
            // A directory path such as target/classes/ is refused with MalformedJarException.
            helper.setJarToSubmit("target/classes/");
            fail("not a jar");
        } catch (MalformedJarException expected) {
        }
    }
}
