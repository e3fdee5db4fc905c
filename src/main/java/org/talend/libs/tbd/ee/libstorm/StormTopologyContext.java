/*
 * Holds per-job Storm state: one Config and one Trident topology created with the instance, plus
 * remote and local DRPC handles supplied by subclasses.
 */
package org.talend.libs.tbd.ee.libstorm;

import backtype.storm.Config;
import backtype.storm.ILocalDRPC;
import backtype.storm.generated.DistributedRPC;

import storm.trident.TridentTopology;

public abstract class StormTopologyContext {

	private final Config stormConfig = new Config();
	private TridentTopology topology = new TridentTopology();
	public abstract DistributedRPC.Iface getDrpcServer();
	public abstract ILocalDRPC getLocalDrpcServer();

	public final TridentTopology getTridentTopology() {
		return topology;
	}

	public final Config getStormConfig() {
		return stormConfig;
	}
}
