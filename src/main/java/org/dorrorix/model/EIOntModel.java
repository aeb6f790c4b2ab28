package org.dorrorix.model;

import java.util.List;
import java.util.Set;

/**
 * The ontology model through which harvested resources are mapped and indexed.
 */
public interface EIOntModel {

	/**
	 * @return the classes annotated with the class group of the URI
	 */
	List<EIClass> getClassesInGroup(String groupURI);

	/**
	 * @return every descendant of the class, not only its direct subclasses
	 */
	List<EIClass> getSubClasses(EIURI classURI);

	/**
	 * @return the URIs of the properties that name a resource's provider
	 */
	Set<EIURI> getResourceProviderProperties();

	/**
	 * @return true only for the URI of a class of the ontology
	 */
	boolean isModelClassURI(String uri);

	EIClass getClass(EIURI classURI);

	/**
	 * @return the datatype and object properties whose domain is the type or one of its superclasses
	 */
	List<EIProperty> getProperties(EIURI typeURI);
}
