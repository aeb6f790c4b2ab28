/*
 * Counts stream starts, ends and optimize calls, and keeps each delivered event so tests can
 * assert on them. Every method is synchronized on the listener, so harvester threads and the test
 * thread see the same counts. Stream ends and optimizes call notifyAll to wake a thread blocked in
 * await.
 */
package org.dorrorix.solr.harvest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.dorrorix.model.EIEntity;
import org.dorrorix.search.harvest.ResourceChangeEvent;
import org.dorrorix.search.harvest.ResourceChangeListener;

/**
 * Records what a harvester delivers, for the tests.
 */
public class RecordingListener implements ResourceChangeListener {

	public final List<ResourceChangeEvent> events = new ArrayList<ResourceChangeEvent>();
	public int starts, ends, optimizes, endsAtFirstOptimize;

	public synchronized void onChangeStreamStart(EIEntity institution) {
		starts++;
	}

	public synchronized void onChangeEvent(ResourceChangeEvent event) {
		events.add(event);
	}

	public synchronized boolean onChangeStreamEnd(EIEntity institution, Date lastModifiedDate) {
		ends++;
		notifyAll();
		return true;
	}

	public synchronized void optimize() {
		// The post-increment makes only the first call record how many streams had ended by then.
		if (0 == optimizes++)
			endsAtFirstOptimize = ends;
		notifyAll();
	}

	/**
	 * Returns the first recorded event whose entity URI matches, or null if none does.
	 */
	public synchronized ResourceChangeEvent event(String uri) {
		for (ResourceChangeEvent event : events)
			if (event.getEntity().getURI().toString().equals(uri))
				return event;
		return null;
	}

	/**
	 * Waits up to a minute for the condition, checked at each stream end or optimize.
	 */
	public synchronized void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
			wait(1000);
	}
}
