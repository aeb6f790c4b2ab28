package org.dorrorix.model;

/**
 * A property whose values are literals.
 */
public final class EIDatatypeProperty extends EIProperty {

	public EIDatatypeProperty(EIEntity entity) {
		super(entity);
	}
}
