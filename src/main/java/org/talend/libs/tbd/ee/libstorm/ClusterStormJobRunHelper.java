package org.talend.libs.tbd.ee.libstorm;

import backtype.storm.Config;
import backtype.storm.ILocalDRPC;
import backtype.storm.StormSubmitter;
import backtype.storm.generated.AlreadyAliveException;
import backtype.storm.generated.DistributedRPC;
import backtype.storm.generated.KillOptions;
import backtype.storm.generated.Nimbus;
import backtype.storm.generated.NotAliveException;
import backtype.storm.utils.DRPCClient;
import backtype.storm.utils.NimbusClient;

import java.io.PrintStream;

import org.apache.thrift7.TException;
import org.json.simple.JSONValue;

/**
 * The ClusterStormJobRunHelper is the storm job running proxy using a distant nimbus and drpc server.
 * 
 * @link StormJobRunHelper
 * @link LocalStormJobRunHelper
 */
public class ClusterStormJobRunHelper extends StormJobRunHelper {

    private String nimbusHost = null;
    /**
     * Defaults used when the setters are not called. Nimbus values are also written into the storm
     * config, while DRPC values are read only when the DRPC client is first built.
     */
    private Integer nimbusThriftPort = 6627;
    private String drpcServer = null;
    private Integer drpcPort = 3772;
    private Integer drpcTimeout = 30000;
    private String jarToSubmit = null;

    /**
     * display the configuration when run mode is set to 'inspect'
     */
    @Override
    public void inspect(PrintStream out) {
        out.println(INSPECT_MARKER_START);
        out.println("{");
        out.println("  \"NIMBUSHOST\": \"" + nimbusHost + "\",");
        out.println("  \"NIMBUSPORT\": \"" + nimbusThriftPort + "\",");
        out.println("  \"DRPCHOST\": \"" + drpcServer + "\",");
        out.println("  \"DRPCPORT\": \"" + drpcPort + "\",");
        out.println("  \"LOCALMODE\": \"false\",");
        out.println("  \"STORM_TOPOLOGY_NAME\": \"" + getTopologyName() + "\"");
        out.println("}");
        out.println(INSPECT_MARKER_END);
    }

    /**
     * Context that talks to remote nimbus and DRPC servers; both clients are created on first use
     * and then reused.
     */
    final class ClusterTopologyContext extends StormTopologyContext {

        // Attributes
        private NimbusClient nimbusClient = null;
        private DRPCClient drpcClient = null;

        /**
         * get the drpc client using the provided drpc parameters
         */
        @Override
        public final DistributedRPC.Iface getDrpcServer() {
            // Built with the DRPC host, port and timeout current at the first call; setter calls
            // made afterwards do not affect an existing client.
            if (drpcClient == null) {
                drpcClient = new DRPCClient(drpcServer, drpcPort, drpcTimeout);
            }
            return drpcClient;
        }

        /**
         * not used in cluster mode - Only usefull for testing purpose in local mode
         */
        @Override
        public final ILocalDRPC getLocalDrpcServer() {
            return null;
        }

        /**
         * instantiate the nimbus thrift client using the provided thrift parameters
         */
        public final Nimbus.Client getNimbusClient() {
            if (nimbusClient == null) {
                // Host and port come from the storm config, which is why setNimbusHost and
                // setNimbusThriftPort write into it.
                nimbusClient = NimbusClient.getConfiguredClient(getStormConfig());
            }
            return nimbusClient.getClient();
        }
    }

    /**
     * the maximum allowed resubmissions
     */
    private static final Integer MAX_SUBMISSION_TRIES = 3;

    private ClusterTopologyContext ctx = null;

    /**
     * submit the job to storm, retrying after killing the existing topology if it is already alive
     */
    @Override
    public int submitJob() throws Exception {
        int status = 0;
        Config stormConfig = ctx.getStormConfig();
        // The jar is uploaded once, outside the retry loop, and every retry reuses the same
        // uploaded location.
        String uploadedJarLocation = StormSubmitter.submitJar(stormConfig, jarToSubmit);

        // At most three tries; if every try finds the topology already alive, the loop ends with
        // status 1.
        for (int i = 0; i < MAX_SUBMISSION_TRIES; i++) {
            try {
                // Set before the call so that leaving the loop without a successful submit reports
                // 1.
                status = 1;
                String jsonConf = JSONValue.toJSONString(stormConfig);
                getTopologyContext().getNimbusClient().submitTopology(
                        getTopologyName(),
                        uploadedJarLocation,
                        jsonConf,
                        ctx.getTridentTopology().build());
                status = 0;
                break;
            } catch (AlreadyAliveException aee) {
                // Without the kill flag the name conflict goes to the caller instead of being
                // retried.
                if (getDoKillAlreadyExisting() == false) {
                    throw aee;
                }
                killExistingTopology();
                // Pause one second before resubmitting under the same topology name.
                Thread.sleep(1000);
            }
        }

        return status;

    }

    @Override
    public void killExistingTopology() {

        // A topology that is not running needs no kill; other Thrift failures are only printed and
        // never rethrown.
        try {
            KillOptions killOptions = new KillOptions();
            // Zero wait: the topology is killed without the usual delay for in-flight tuples.
            killOptions.set_wait_secs(0);
            getTopologyContext().getNimbusClient().killTopologyWithOpts(getTopologyName(), killOptions);
        } catch (NotAliveException nae) {
            // nothing to do here, silently ignore this exception
        } catch (TException e) {
            e.printStackTrace();
        }
    }

    /**
     * setup a .jar file for the topology
     * 
     * @param jarToSubmit
     * @throws MalformedJarException
     */
    public void setJarToSubmit(String jarToSubmit) throws MalformedJarException {

        // Only the extension is checked; a null path fails here with NullPointerException, not
        // MalformedJarException.
        if (!jarToSubmit.endsWith(".jar")) {
            throw new MalformedJarException();
        }
        this.jarToSubmit = jarToSubmit;
    }

    /**
     * set the nimbus IP host
     * 
     * @param nimbusHost
     */
    public void setNimbusHost(String nimbusHost) {
        this.nimbusHost = nimbusHost;
        // Written into the config because the nimbus client is built from the config.
        getStormConfig().put(Config.NIMBUS_HOST, nimbusHost);
    }

    /**
     * set the nimbus port
     * 
     * @param nimbusThriftPort
     */
    public void setNimbusThriftPort(Integer nimbusThriftPort) {
        this.nimbusThriftPort = nimbusThriftPort;
        getStormConfig().put(Config.NIMBUS_THRIFT_PORT, nimbusThriftPort);
    }

    /**
     * set the DRPC hostname
     * 
     * @param drpcServer
     */
    public void setDrpcServer(String drpcServer) {
        // Only stored; set it before getDrpcServer is first called, since the client is built
        // once.
        this.drpcServer = drpcServer;
    }

    /**
     * set the DRPC port
     * 
     * @param drpcPort
     */
    public void setDrpcPort(Integer drpcPort) {
        this.drpcPort = drpcPort;
    }

    /**
     * set the DRPC timeout
     * 
     * @param drpcTimeout
     */
    public void setDrpcTimeout(Integer drpcTimeout) {
        this.drpcTimeout = drpcTimeout;
    }

    @Override
    public ClusterTopologyContext getTopologyContext() {

        // Created on first access, and the plain thrift transport plugin is set once for every
        // later submission.
        if (ctx == null) {
            ctx = new ClusterTopologyContext();
            Config stormConfig = ctx.getStormConfig();
            stormConfig.put(Config.STORM_THRIFT_TRANSPORT_PLUGIN,
                    "backtype.storm.security.auth.SimpleTransportPlugin");
        }

        return ctx;
    }
}
