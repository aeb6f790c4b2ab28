package org.dorrorix.model;

/**
 * A property of the ontology model, either an {@link EIDatatypeProperty} or an
 * {@link EIObjectProperty}. Properties of the same kind and URI are equal.
 */
public abstract class EIProperty {

	private final EIEntity entity;

	protected EIProperty(EIEntity entity) {
		this.entity = entity;
	}

	public EIEntity getEntity() {
		return entity;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && entity.equals(((EIProperty)o).entity);
	}

	@Override
	public int hashCode() {
		return entity.hashCode();
	}

	@Override
	public String toString() {
		return entity.toString();
	}
}
