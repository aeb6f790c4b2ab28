package org.dorrorix.search.harvest;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.dorrorix.model.EIDatatypeProperty;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIURI;

/**
 * The new state of one harvested resource: its entity, institution, type, provider and property
 * values, or only its entity and institution when it was deleted.
 */
public class ResourceChangeEvent {

	private final String status;
	private EIEntity entity;
	private EIEntity institution;
	private EIEntity type;
	private EIURI provider;
	private final Map<EIDatatypeProperty, Set<String>> dataTypeProperties = new HashMap<EIDatatypeProperty, Set<String>>();
	private final Map<EIObjectProperty, Set<EIURI>> objectProperties = new HashMap<EIObjectProperty, Set<EIURI>>();

	/**
	 * @param status the URI of the deleted flag for a deletion, null otherwise
	 * @param entity the changed resource
	 */
	public ResourceChangeEvent(String status, EIEntity entity) {
		this.status = status;
		this.entity = entity;
	}

	public String getStatus() {
		return status;
	}

	public EIEntity getEntity() {
		return entity;
	}

	public void setEntity(EIEntity entity) {
		this.entity = entity;
	}

	public EIEntity getInstitution() {
		return institution;
	}

	public void setInstitution(EIEntity institution) {
		this.institution = institution;
	}

	public EIEntity getType() {
		return type;
	}

	public void setType(EIEntity type) {
		this.type = type;
	}

	public EIURI getProvider() {
		return provider;
	}

	public void setProvider(EIURI provider) {
		this.provider = provider;
	}

	public Map<EIDatatypeProperty, Set<String>> getDataTypeProperties() {
		return dataTypeProperties;
	}

	public void addDataTypeProperty(EIDatatypeProperty property, String value) {
		dataTypeProperties.computeIfAbsent(property, p -> new LinkedHashSet<String>()).add(value);
	}

	public Map<EIObjectProperty, Set<EIURI>> getObjectProperties() {
		return objectProperties;
	}

	public void addObjectProperty(EIObjectProperty property, EIURI value) {
		objectProperties.computeIfAbsent(property, p -> new LinkedHashSet<EIURI>()).add(value);
	}
}
