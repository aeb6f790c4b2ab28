/*
 * Pairs a URI with a display label, which may be null. Equality and hashing use only the URI, so
 * entities work as map or set keys whatever their labels.
 */
package org.dorrorix.model;

/**
 * A labelled URI. Entities are equal when their URIs are, whatever their labels.
 */
public final class EIEntity {

	private final EIURI uri;
	private final String label;

	private EIEntity(EIURI uri, String label) {
		this.uri = uri;
		this.label = label;
	}

	public static EIEntity create(EIURI uri, String label) {
		return new EIEntity(uri, label);
	}

	public EIURI getURI() {
		return uri;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null.
		return o instanceof EIEntity && uri.equals(((EIEntity)o).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return label + " <" + uri + ">";
	}
}
