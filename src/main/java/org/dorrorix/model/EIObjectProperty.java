package org.dorrorix.model;

/**
 * A property whose values are resources.
 */
public final class EIObjectProperty extends EIProperty {

	public EIObjectProperty(EIEntity entity) {
		super(entity);
	}
}
