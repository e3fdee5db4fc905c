/*
 * Wires a demo Trident job to the run helpers. Initializer builds a stream whose rows are
 * filtered, printed and persisted to in-memory state, plus a DRPC stream that queries that state,
 * and each call of Monitor.run queries that DRPC function. main chooses a local or cluster helper
 * from system properties, lets command-line arguments override the default topology name, and then
 * either prints the settings or runs the job. Monitor ends a run by throwing
 * DRPCExecutionException once enough rows came back, and main counts that exception as success.
 */
package org.talend.libs.tbd.ee.libstorm.example;

import backtype.storm.generated.DRPCExecutionException;
import backtype.storm.generated.DistributedRPC;
import backtype.storm.tuple.Fields;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.thrift7.TException;
import org.json.simple.JSONValue;
import org.talend.libs.tbd.ee.libstorm.AbstractFieldGenerator;
import org.talend.libs.tbd.ee.libstorm.ClusterStormJobRunHelper;
import org.talend.libs.tbd.ee.libstorm.LocalStormJobRunHelper;
import org.talend.libs.tbd.ee.libstorm.MemoryMapStateGet;
import org.talend.libs.tbd.ee.libstorm.MemoryMapStateUpdater;
import org.talend.libs.tbd.ee.libstorm.ModuloFilter;
import org.talend.libs.tbd.ee.libstorm.PrintUtils;
import org.talend.libs.tbd.ee.libstorm.StormJobRunHelper;
import org.talend.libs.tbd.ee.libstorm.StormTopologyContext;
import org.talend.libs.tbd.ee.libstorm.StormTopologyInitializer;
import org.talend.libs.tbd.ee.libstorm.StormTopologyMonitor;
import org.talend.libs.tbd.ee.libstorm.TRowGeneratorSpout;

import storm.trident.TridentState;
import storm.trident.TridentTopology;
import storm.trident.testing.MemoryMapState;

/**
 * Does a caller's part: generates ids 1 to 6 with a name each, keeps the even ids, prints them, stores
 * them in memory and reads them back through DRPC. Runs in a local cluster, or on the Storm cluster
 * whose Nimbus host is given as -Dnimbus.host= (the DRPC host defaults to it, the ports to 6627 and
 * 3772).
 */
public class Example {

    /**
     * Shared by the DRPC stream in Initializer and the execute call in Monitor; both must use the
     * same name so the monitor's calls reach that stream.
     */
    public static final String DRPC_FUNCTION = "libstorm-example";

    /** ids 1 to 6 are generated and ModuloFilter(2) keeps the even ones */
    private static final int KEPT_ROWS = 3;

    /**
     * Yields 1, 2, 3 and so on as boxed Integers; the post-increment returns the current value
     * before advancing, and the counter belongs to the instance, so reusing an instance continues
     * its sequence.
     */
    public static class IdSequence extends AbstractFieldGenerator {

        private static final long serialVersionUID = 1L;
        private int next = 1;

        @Override
        public Object getNext() {
            return next++;
        }
    }

    /**
     * Yields "name1", "name2" and so on, in step with IdSequence when the spout asks each
     * generator once per row, giving rows such as [2, name2].
     */
    public static class NameSequence extends AbstractFieldGenerator {

        private static final long serialVersionUID = 1L;
        private int next = 1;

        @Override
        public Object getNext() {
            return "name" + next++;
        }
    }

    public static class Initializer implements StormTopologyInitializer {

        @Override
        public void initialize(StormTopologyContext ctx) throws IOException {
            Fields fields = new Fields("id", "name");
            TridentTopology topology = ctx.getTridentTopology();
            // The spout stops after 6 rows; ModuloFilter(2) tests the id and keeps 2, 4 and 6;
            // PrintUtils prints each row joined by "|"; the kept rows are then written to a
            // MemoryMapState.
            TridentState rows = topology
                    .newStream("rows", new TRowGeneratorSpout(fields,
                            Arrays.<AbstractFieldGenerator> asList(new IdSequence(), new NameSequence()), 6))
                    .each(fields, new ModuloFilter(2))
                    .each(fields, new PrintUtils("|"))
                    .partitionPersist(new MemoryMapState.Factory(), fields, new MemoryMapStateUpdater());
            // Asking the context for its local DRPC server here is what creates it in local mode;
            // the query reads the persisted rows, and project leaves each result as [id, name].
            topology.newDRPCStream(DRPC_FUNCTION, ctx.getLocalDrpcServer())
                    .stateQuery(rows, new MemoryMapStateGet(), fields)
                    .project(fields);
        }
    }

    /**
     * Prints what each DRPC call hands back and ends the monitoring once every kept row came back.
     */
    public static class Monitor implements StormTopologyMonitor {

        /**
         * Collects the rows of every call and is never cleared, so the count in run covers all
         * calls made on this instance; it is public so tests can read it.
         */
        public final List<Object> rows = new ArrayList<Object>();

        @Override
        public void run(DistributedRPC.Iface drpcServer, String topologyName)
                throws TException, DRPCExecutionException {
            String result = drpcServer.execute(DRPC_FUNCTION, "");
            System.out.println("DRPC " + DRPC_FUNCTION + ": " + result);
            // The reply is a JSON array of [id, name] arrays, parsed into lists; an early call can
            // come back as [] because nothing has been persisted yet, which adds nothing.
            rows.addAll((List<?>) JSONValue.parse(result));
            // With KEPT_ROWS at 3, a reply of [[2,"name2"],[4,"name4"],[6,"name6"]] brings the
            // size to 3 and ends the monitoring.
            if (rows.size() >= KEPT_ROWS) {
                // Throwing is the only way this monitor stops a run; main and the tests catch the
                // exception and read its message.
                throw new DRPCExecutionException("all " + rows.size() + " kept rows came back");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StormJobRunHelper helper;
        // Without -Dnimbus.host the job runs in a local cluster and none of the port or DRPC
        // properties are read.
        String nimbusHost = System.getProperty("nimbus.host");
        if (nimbusHost == null) {
            helper = new LocalStormJobRunHelper();
        } else {
            ClusterStormJobRunHelper clusterHelper = new ClusterStormJobRunHelper();
            clusterHelper.setNimbusHost(nimbusHost);
            // Integer.getInteger reads the nimbus.port system property and falls back to 6627 when
            // it is absent or not a number; drpc.port works the same way with 3772.
            clusterHelper.setNimbusThriftPort(Integer.getInteger("nimbus.port", 6627));
            clusterHelper.setDrpcServer(System.getProperty("drpc.host", nimbusHost));
            clusterHelper.setDrpcPort(Integer.getInteger("drpc.port", 3772));
            // The path of the code source holding this class; when that is a classes directory
            // rather than a jar, setJarToSubmit refuses it with MalformedJarException.
            clusterHelper.setJarToSubmit(Example.class.getProtectionDomain().getCodeSource().getLocation().getPath());
            helper = clusterHelper;
        }
        // Set before evalArguments so that a --topologyName argument replaces this default.
        helper.setTopologyName("libstorm-example");
        helper.evalArguments(args);
        // Inspection only prints the settings and returns before an initializer or monitor is set,
        // so nothing is run.
        if (helper.getDoInspect()) {
            helper.inspect(System.out);
            return;
        }
        helper.setTopologyInitializer(new Initializer());
        helper.setTopologyMonitor(new Monitor());
        int status;
        try {
            status = helper.runStorm();
        } catch (DRPCExecutionException end) {
            System.out.println(end.get_msg());
            status = 0;
        }
        // the local cluster's threads would keep the JVM alive
        System.exit(status);
    }
}
