/*
 * Runs a Trident topology inside an in-process LocalCluster, with an in-process LocalDRPC taking
 * the place of a remote DRPC server. The helper lazily creates one LocalTopologyContext, which in
 * turn lazily creates the cluster and the DRPC server the first time they are requested. submitJob
 * builds the topology from that context and submits it under the helper's topology name.
 * runMonitorTimeout starts a background thread that shuts the local DRPC server down once the
 * monitor timeout has passed.
 */
package org.talend.libs.tbd.ee.libstorm;

import backtype.storm.ILocalDRPC;
import backtype.storm.LocalCluster;
import backtype.storm.LocalDRPC;
import backtype.storm.generated.DistributedRPC;

import java.io.PrintStream;

/**
 * This class runs the storm topology in a local cluster with a local DRPC server, for example to run a topology as
 * unit tests. Runtime messages are displayed in the console (use ClusterStormJobRunHelper for a real cluster).
 * 
 * @link backtype.storm.ILocalDRPC
 */
public class LocalStormJobRunHelper extends StormJobRunHelper {

    final class LocalTopologyContext extends StormTopologyContext {

        private LocalDRPC localDrpcServer = null;
        private LocalCluster localCluster;

        @Override
        public final DistributedRPC.Iface getDrpcServer() {
            return getLocalDrpcServer();
        }

        /**
         * getLocalDrpcServer - Return the local DRPC server. {@link backtype.storm.ILocalDRPC}
         * 
         * @return
         */
        @Override
        public final ILocalDRPC getLocalDrpcServer() {
            // The server is created on first use and then reused, so getDrpcServer and
            // getLocalDrpcServer hand every caller the same instance.
            if (localDrpcServer == null) {
                localDrpcServer = new LocalDRPC();
            }
            return localDrpcServer;
        }

        public final LocalCluster getLocalCluster() {
            if (localCluster == null) {
                localCluster = new LocalCluster();
            }

            return localCluster;
        }

    }

    private LocalTopologyContext ctx = null;

    @Override
    public LocalTopologyContext getTopologyContext() {
        if (ctx == null) {
            ctx = new LocalTopologyContext();
        }

        return ctx;
    }

    @Override
    public void inspect(PrintStream out) {
        out.println(INSPECT_MARKER_START);
        out.println("{");
        out.println("  \"LOCALMODE\": \"true\",");
        out.println("  \"STORM_TOPOLOGY_NAME\": \"" + getTopologyName() + "\"");
        out.println("}");
        out.println(INSPECT_MARKER_END);
    }

    @Override
    public int submitJob() throws Exception {
        // getTopologyContext is called first so that ctx is non-null before the lines below read
        // it directly.
        LocalCluster cluster = getTopologyContext().getLocalCluster();
        cluster.submitTopology(
                getTopologyName(),
                ctx.getStormConfig(),
                ctx.getTridentTopology().build());

        // Always returns 0; a failed submission surfaces as an exception instead.
        return 0;
    }

    @Override
    public void runMonitorTimeout() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The timeout is converted from seconds to milliseconds, so 30 gives a 30000
                    // ms sleep. The cast holds because this context's getDrpcServer returns the
                    // LocalDRPC.
                    Thread.sleep(getMonitorTimeout() * 1000);
                    ((LocalDRPC) ctx.getDrpcServer()).shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
