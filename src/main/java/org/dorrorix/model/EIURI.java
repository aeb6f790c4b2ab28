package org.dorrorix.model;

/**
 * The URI of a resource, class or property. Two EIURIs of the same URI are equal.
 */
public final class EIURI {

	private final String uri;

	private EIURI(String uri) {
		this.uri = uri;
	}

	public static EIURI create(String uri) {
		return new EIURI(uri);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EIURI && uri.equals(((EIURI)o).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return uri;
	}
}
