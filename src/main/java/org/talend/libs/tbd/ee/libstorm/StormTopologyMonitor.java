/*
 * Callback that runStorm's monitor loop calls once per second with the DRPC server and topology
 * name.
 */
package org.talend.libs.tbd.ee.libstorm;

import backtype.storm.generated.DRPCExecutionException;
import backtype.storm.generated.DistributedRPC;

import org.apache.thrift7.TException;

public interface StormTopologyMonitor {
	public void run(DistributedRPC.Iface drpcServer, String topologyName)
			throws TException, DRPCExecutionException;
}
