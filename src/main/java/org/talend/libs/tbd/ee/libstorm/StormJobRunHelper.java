/*
 * Drives a Storm job from command-line arguments: evalArguments hands each argument to three
 * parsers (topology name and inspect flag here, lifecycle flags, context name and overrides), and
 * runStorm then runs the lifecycle in order. That order is: register an optional kill-on-exit
 * hook, let the initializer fill the topology context, optionally kill an existing topology,
 * optionally submit, then optionally poll the monitor. Subclasses supply the context, submission,
 * inspection and, if needed, killing and the monitor timeout, while the two nested managers hold
 * the parsed state that the getters and setters read and write.
 */
package org.talend.libs.tbd.ee.libstorm;

import backtype.storm.Config;
import backtype.storm.generated.DRPCExecutionException;

import java.io.PrintStream;
import java.util.Properties;

import org.apache.thrift7.TException;

public abstract class StormJobRunHelper {

	protected static final String INSPECT_MARKER_START = "== inspect start ==";
	protected static final String INSPECT_MARKER_END = "== inspect end ==";

	/**
	 * Holds the four switches runStorm reads; by default the job is killed at JVM exit, submitted
	 * and monitored, but an already running topology is left alone.
	 */
	public static class LifecycleArgumentManager {

		protected boolean doKillAlreadyExisting = false;

		protected boolean doSubmit              = true;

		protected boolean doMonitor             = true;

		protected boolean doKillOnExit          = true;


		/**
		 * A value below 0 skips runMonitorTimeout; no argument sets it, only setMonitorTimeout
		 * does.
		 */
		protected Integer monitorTimeout = -1;

		/**
		 * Boolean.valueOf gives true only for a case-insensitive "true", so "--submit=yes" turns
		 * submission off.
		 */
		protected void evalArgument(String arg) {
			if (arg.startsWith("--killAlreadyExisting=")) {
				doKillAlreadyExisting = Boolean.valueOf(arg.substring("--killAlreadyExisting=".length()));
			} else if (arg.startsWith("--submit=")) {
				doSubmit = Boolean.valueOf(arg.substring("--submit=".length()));
			} else if (arg.startsWith("--monitor=")) {
				doMonitor = Boolean.valueOf(arg.substring("--monitor=".length()));
			} else if (arg.startsWith("--killOnExit=")) {
				doKillOnExit = Boolean.valueOf(arg.substring("--killOnExit=".length()));
			}
		}

	}

	public static class ContextArgumentManager {

		protected String contextStr;
		protected boolean isDefaultContext = true;
		protected Properties overrideProperties = new Properties();

		private static final String[][] ESCAPE_CHARS = {
			{"\\\\", "\\"},
			{"\\n", "\n"},
			{"\\'", "'"},
			{"\\r", "\r"},
			{"\\f", "\f"},
			{"\\b", "\b"},
			{"\\t", "\t"}
		};

		/**
		 * "--context_param" reads the following argument as key=value, split at its first '=' so
		 * "k=a=b" gives key k and value "a=b"; a later pair with the same key replaces an earlier
		 * one, and a following argument without '=' is ignored.
		 */
		protected void evalArgument(String arg, String args[], int i) {
			if (arg.startsWith("--context=")) {
				contextStr = arg.substring("--context=".length());
				isDefaultContext = false;
			} else if ("--context_param".equals(arg)) {
				if (i + 1 < args.length) {
					String keyValue = args[i+1];
					int index = -1;
					if (keyValue != null && (index = keyValue.indexOf('=')) > -1) {
						overrideProperties.put(keyValue.substring(0, index), replaceEscapeChars(keyValue.substring(index + 1)));
					}
				}
			}
		}

		/**
		 * Blank or null input comes back unchanged.
		 */
		private String replaceEscapeChars(String keyValue) {
			if (keyValue == null || "".equals(keyValue.trim())){
				return keyValue;
			} else {
				StringBuilder result = new StringBuilder();
                int currIndex = 0;
                while (currIndex < keyValue.length()) {
                    int index = -1;
                    String[] strArray = null;
                    // Each step takes the nearest escape sequence ahead, whatever its kind.
                    for (String[] escape : ESCAPE_CHARS) {
                        int escapeIndex = keyValue.indexOf(escape[0], currIndex);
                        if (escapeIndex >= 0 && (index < 0 || escapeIndex < index)) {
                            index = escapeIndex;
                            strArray = escape;
                        }
                    }
                    if (index >= 0) {
                        // Copies up to and including the nearest escape and converts it: for a,
                        // backslash, t, b, the escape sits at index 1, so "a" plus a tab is
                        // appended and currIndex moves to 3. A doubled backslash is consumed
                        // whole, so backslash, backslash, n yields a backslash and n.
                        result.append(keyValue.substring(currIndex, index + strArray[0].length()).replace(strArray[0], strArray[1]));
                        currIndex = index + strArray[0].length();
                    }
                    // No escape remains, so the rest is copied and currIndex moves past the end to
                    // stop the loop.
                    if (index < 0) {
                        result.append(keyValue.substring(currIndex));
                        currIndex += keyValue.length();
                    }
                }
                return result.toString();
			}
		}
	}

	protected final LifecycleArgumentManager lifecycleArgs = new LifecycleArgumentManager();

	protected final ContextArgumentManager   contextArgs   = new ContextArgumentManager();

	public abstract int submitJob() throws Exception;
	public abstract StormTopologyContext getTopologyContext();

	protected StormJobRunHelper() {
	}

	public void runMonitorTimeout() {

	}

	public abstract void inspect(PrintStream output);

	public void killExistingTopology() {

	}

	public int runStorm() throws Exception {
		int status = 0;
		if (initializer == null) {
			throw new NullPointerException("the topology initializer was not specified");
		}
		if (getDoKillOnExit()) {
			// Registered before initialization and submission, so the kill still runs at JVM exit
			// if a later step throws; the default killExistingTopology does nothing.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					killExistingTopology();
				}
			});
		}

		initializer.initialize(getTopologyContext());

		if (getDoKillAlreadyExisting()) {
			killExistingTopology();
		}

		if (getDoSubmit()) {
			status = submitJob();
		}

		if (getDoMonitor()) {
			// A timeout of 0 or more calls runMonitorTimeout first; the default -1 goes straight
			// to polling.
			if (lifecycleArgs.monitorTimeout > -1) {
				runMonitorTimeout();
			}
			runMonitor();
		}

		// With a monitor set, runMonitor only exits by exception, so the status comes back only
		// when monitoring is off or no monitor is set.
		return status;
	}

	/**
	 * Every argument goes to all three parsers, and each ignores prefixes it does not know; if an
	 * option repeats, the last one wins.
	 */
	public void evalArguments(String args[]) {
		for (int i = 0; i < args.length; i++) {
			evalArgument(args[i]);
			lifecycleArgs.evalArgument(args[i]);
			contextArgs.evalArgument(args[i], args, i);
		}
	}

	protected void evalArgument(String arg) {
		if (arg.startsWith("--topologyName=")) {
			topologyName = arg.substring("--topologyName=".length());
		} else if (arg.startsWith("--inspect=")) {
			doInspect = Boolean.valueOf(arg.substring("--inspect=".length()));
		}
	}

	/**
	 * Sleeps one second, then calls the monitor, forever; a TException is printed and polling goes
	 * on, while DRPCExecutionException or an interrupt ends it. Without a monitor it returns at
	 * once.
	 */
	private void runMonitor() throws InterruptedException, DRPCExecutionException {
		if (monitor != null) {
			for (;;) {
				Thread.sleep(1000);
				try {
					monitor.run(getTopologyContext().getDrpcServer(), getTopologyName());
				} catch (TException e) {
					e.printStackTrace();
				} catch (DRPCExecutionException ex) {
					throw ex;
				}
			}
		}
	}

	public Config getStormConfig() {
		return getTopologyContext().getStormConfig();
	}

	protected String topologyName = null;
	protected boolean doInspect = false;



	private StormTopologyInitializer initializer = null;
	private StormTopologyMonitor monitor = null;

	public String getTopologyName() {
		return topologyName;
	}

	public void setTopologyName(String topologyName) {
		this.topologyName = topologyName;
	}

	public boolean getDoInspect() {
		return doInspect;
	}

	public void setDoInspect(boolean doInspect) {
		this.doInspect = doInspect;
	}

	public boolean getDoKillAlreadyExisting() {
		return lifecycleArgs.doKillAlreadyExisting;
	}

	public void setDoKillAlreadyExisting(boolean doKillAlreadyExisting) {
		lifecycleArgs.doKillAlreadyExisting = doKillAlreadyExisting;
	}

	public boolean getDoSubmit() {
		return lifecycleArgs.doSubmit;
	}

	public void setDoSubmit(boolean doSubmit) {
		lifecycleArgs.doSubmit = doSubmit;
	}

	public boolean getDoMonitor() {
		return lifecycleArgs.doMonitor;
	}

	public void setDoMonitor(boolean doMonitor) {
		lifecycleArgs.doMonitor = doMonitor;
	}

	public boolean getDoKillOnExit() {
		return lifecycleArgs.doKillOnExit;
	}

	public void setDoKillOnExit(boolean doKillOnExit) {
		lifecycleArgs.doKillOnExit = doKillOnExit;
	}

	public void setTopologyInitializer(StormTopologyInitializer initializer) {
		this.initializer = initializer;
	}

	public void setTopologyMonitor(StormTopologyMonitor monitor) {
		this.monitor = monitor;
	}

	protected int getMonitorTimeout() {
		return lifecycleArgs.monitorTimeout;
	}

	public void setMonitorTimeout(Integer monitorTimeout) {
		this.lifecycleArgs.monitorTimeout = monitorTimeout;
	}

	public String getContextName() {
        return contextArgs.contextStr;
    }

    public void setContextName(String contextName) {
        contextArgs.contextStr = contextName;
    }

    public boolean isDefaultContext() {
        return contextArgs.isDefaultContext;
    }

    public Properties getOverrideProperties() {
        return contextArgs.overrideProperties;
    }

}
