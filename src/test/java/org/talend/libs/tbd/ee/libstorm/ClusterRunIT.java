package org.talend.libs.tbd.ee.libstorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import backtype.storm.generated.AlreadyAliveException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.talend.libs.tbd.ee.libstorm.example.Example;

/**
 * Runs against the single-node Storm cluster of cluster/storm-cluster.sh, after the jar is packaged.
 */
public class ClusterRunIT {

    @BeforeClass
    public static void startCluster() throws Exception {
        cluster("start");
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        cluster("stop");
    }

    private static void cluster(String command) throws Exception {
        // inheritIO shows the script's output; a nonzero exit status fails the assertion, so the
        // tests do not run against a cluster that failed to start.
        assertEquals(0, new ProcessBuilder("bash", "cluster/storm-cluster.sh", command).inheritIO().start().waitFor());
    }

    private static ClusterStormJobRunHelper helper(String... args) throws Exception {
        ClusterStormJobRunHelper helper = new ClusterStormJobRunHelper();
        helper.setNimbusHost("127.0.0.1");
        helper.setNimbusThriftPort(6627);
        helper.setDrpcServer("127.0.0.1");
        helper.setDrpcPort(3772);
        // The jar path comes from the jarToSubmit system property.
        helper.setJarToSubmit(System.getProperty("jarToSubmit"));
        helper.evalArguments(args);
        helper.setTopologyInitializer(new Example.Initializer());
        return helper;
    }

    @Test
    public void runStormSubmitsTheTopologyAndReplacesItOnlyWhenAsked() throws Exception {
        // With killOnExit=false, the first run leaves the topology alive after its rows come back.
        LocalRunTest.assertRowsComeBack(helper("--topologyName=cluster-run", "--killOnExit=false"));
        try {
            // A second submit under the same name is refused with AlreadyAliveException.
            helper("--topologyName=cluster-run", "--killOnExit=false", "--monitor=false").runStorm();
            fail("the topology is alive");
        } catch (AlreadyAliveException expected) {
        }
        // killAlreadyExisting replaces the running topology, and with monitoring off the run
        // returns 0.
        assertEquals(0, helper("--topologyName=cluster-run", "--killOnExit=false", "--monitor=false",
                "--killAlreadyExisting=true").runStorm());
        // With submit=false the helper only monitors the topology that is already running, and the
        // rows still come back.
        LocalRunTest.assertRowsComeBack(helper("--topologyName=cluster-run", "--killOnExit=false", "--submit=false"));
    }
}
