package org.dorrorix.search.harvest;

/**
 * A harvester that can harvest repeatedly in the background.
 */
public interface PollingDataHarvester extends DataHarvester {

	void startPolling();
}
