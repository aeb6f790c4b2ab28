package org.dorrorix.search.harvest;

import java.util.Date;

import org.dorrorix.model.EIEntity;

/**
 * Receives the stream of resource changes that a harvester delivers for an institution.
 */
public interface ResourceChangeListener {

	void onChangeStreamStart(EIEntity institution);

	void onChangeEvent(ResourceChangeEvent event);

	/**
	 * @return false if the stream's changes could not be committed
	 */
	boolean onChangeStreamEnd(EIEntity institution, Date lastModifiedDate);

	void optimize();
}
