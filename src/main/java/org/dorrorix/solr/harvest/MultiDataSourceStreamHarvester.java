/*
 * Combines several harvesters behind one polling thread. Each round calls every child harvester in
 * turn and pauses two seconds after each one. After the first round in which all children report
 * initial data, it sends a single optimize to its own listeners and marks itself as having initial
 * data. Listeners registered here are also forwarded to the children that exist at that moment.
 */
package org.dorrorix.solr.harvest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.search.harvest.DataHarvester;
import org.dorrorix.search.harvest.PollingDataHarvester;
import org.dorrorix.search.harvest.ResourceChangeListener;

/**
 * Harvests data from several data source streams and passes it to the registered listeners.
 */
public final class MultiDataSourceStreamHarvester implements PollingDataHarvester {
	
	private static final Log logger = LogFactory.getLog(MultiDataSourceStreamHarvester.class);
	
	private volatile boolean hasInitialData = false;
	
	private final List<DataHarvester> harvesters;
	
	private MultiDataSourceHarvestPoller pollingThread;
	private class MultiDataSourceHarvestPoller extends Thread {
		
		MultiDataSourceHarvestPoller() {
			super("MultiDataSourceHarvestPoller");
			setPriority(MIN_PRIORITY);
			setDaemon(true);
		}

		public void run() {
			while (true) {
				for (DataHarvester harvester : harvesters) {
					try {
						harvester.harvest();
					} catch (Throwable t) {
						logger.error("Unexpected error during harvest", t);
					}
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ie) {
						// ignore
					}
				}
				// optimize once, after every harvester has delivered its initial data
				if (!hasInitialData) {
					// hasInitialData latches to true, so the optimize is sent once per instance.
					// While any child still lacks data, this check repeats every round.
					boolean allHaveData = true;
					for (DataHarvester harvester : harvesters)
						if (!harvester.hasInitialData()) {
							allHaveData = false;
							break;
						}
					if (allHaveData) {
			            notifyOptimize();
						hasInitialData = true;
					}
				}
			}
		}
	}
	
	private final List<ResourceChangeListener> listeners = new ArrayList<ResourceChangeListener>();

	
	public MultiDataSourceStreamHarvester() {
		harvesters = new ArrayList<DataHarvester>();
	}
	
	public void addDataHarvester(DataHarvester harvester) {
		harvesters.add(harvester);
	}
	
	/**
	 * Only harvesters already added receive the listener, so addDataHarvester calls must come
	 * before addChangeListener.
	 */
	public void addChangeListener(ResourceChangeListener listener) {
		for (DataHarvester harvester : harvesters)
			harvester.addChangeListener(listener);
		listeners.add(listener);
	}
	
    public boolean hasInitialData() {
    	return hasInitialData;
    }

    public void startPolling() {
    	if (null != pollingThread)
    		return;
    	pollingThread = new MultiDataSourceHarvestPoller();
    	pollingThread.start();
    }

	/**
	 * Unlike the poller, this loop catches nothing: an exception from a child stops it and reaches
	 * the caller.
	 */
	public void harvest() {
		for (DataHarvester harvester : harvesters) {
			harvester.harvest();
		}
	}

    protected void notifyOptimize() {
		for (ResourceChangeListener listener : listeners) {
			try {
				listener.optimize();
			} catch (Throwable t) {
				logger.error("Unexpected error during optimize notification", t);
				// but keep going...
			}
		}
    }

}
