package org.dorrorix.model;

/**
 * A class of the ontology model.
 */
public final class EIClass {

	private final EIEntity entity;

	public EIClass(EIEntity entity) {
		this.entity = entity;
	}

	public EIEntity getEntity() {
		return entity;
	}

	@Override
	public String toString() {
		return entity.toString();
	}
}
