/*
 * Callback that builds the topology into the context runStorm passes it.
 */
package org.talend.libs.tbd.ee.libstorm;

import java.io.IOException;

public interface StormTopologyInitializer {

	public void initialize(StormTopologyContext ctx) throws IOException;

}
