package org.dorrorix.search.harvest;

/**
 * A source of resource changes that delivers them to its listeners.
 */
public interface DataHarvester {

	void harvest();

	boolean hasInitialData();

	void addChangeListener(ResourceChangeListener listener);
}
