/*
 * Answers ontology queries by reading triples of a Jena OntModel. Class groups and provider
 * properties come from annotation triples. Descendants and ancestors come from rdfs:subClassOf,
 * walked transitively by relatedClasses. Properties come from rdfs:domain over a class and its
 * ancestors. Entities take their rdfs:label, or the URI's local name when there is none. Nothing
 * is cached, so each call queries the model afresh.
 */
package org.dorrorix.model.jena;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIDatatypeProperty;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;

/**
 * The ontology model over a Jena ontology model. A class is in a class group when the ontology
 * annotates it with the group's URI through the annotation property classGroup, and likewise a
 * property through propertyGroup, both in the namespace of the group URIs.
 */
public class JenaEIOntModel implements EIOntModel {

	private static final String APP = "http://eagle-i.org/ont/app/1.0/";
	private static final String CLASS_GROUP = APP + "classGroup";
	private static final String PROPERTY_GROUP = APP + "propertyGroup";
	/**
	 * Properties annotated with this group through propertyGroup are the ones that name a
	 * resource's provider.
	 */
	private static final String RESOURCE_PROVIDER_GROUP = APP + "PropertyGroup_RelatedResourceProvider";

	private final OntModel model;

	public JenaEIOntModel(OntModel model) {
		this.model = model;
	}

	public List<EIClass> getClassesInGroup(String groupURI) {
		// Returns every subject annotated with the group, in the model's iteration order.
		return createClasses(model.listSubjectsWithProperty(model.getProperty(CLASS_GROUP), model.getResource(groupURI)).toList());
	}

	public List<EIClass> getSubClasses(EIURI classURI) {
		// The start class is not included unless a subClassOf cycle leads back to it; for example,
		// Technique yields Assay and ImagingAssay, as the tests assert.
		return createClasses(relatedClasses(model.getResource(classURI.toString()), true));
	}

	public Set<EIURI> getResourceProviderProperties() {
		Set<EIURI> result = new HashSet<EIURI>();
		// Collecting into a set drops duplicate URIs.
		for (Resource p : model.listSubjectsWithProperty(model.getProperty(PROPERTY_GROUP), model.getResource(RESOURCE_PROVIDER_GROUP)).toList())
			result.add(EIURI.create(p.getURI()));
		return result;
	}

	public boolean isModelClassURI(String uri) {
		// Needs an explicit rdf:type owl:Class triple; a property URI such as manufacturer gives
		// false.
		return model.contains(model.getResource(uri), RDF.type, OWL.Class);
	}

	public EIClass getClass(EIURI classURI) {
		// Unknown URIs give null instead of an entity with a made-up label.
		if (!isModelClassURI(classURI.toString()))
			return null;
		return new EIClass(createEntity(model.getResource(classURI.toString())));
	}

	public List<EIProperty> getProperties(EIURI typeURI) {
		Resource type = model.getResource(typeURI.toString());
		Set<Resource> classes = relatedClasses(type, false);
		// The type is added after its ancestors, so in the result the ancestors' properties come
		// before its own.
		classes.add(type);
		// EIProperty equality is kind plus URI, so a property reached through two ancestors
		// appears only once, at its first-seen position.
		Set<EIProperty> result = new LinkedHashSet<EIProperty>();
		for (Resource c : classes) {
			for (Resource p : model.listSubjectsWithProperty(RDFS.domain, c).toList()) {
				// Domain subjects typed neither as datatype nor as object properties are skipped.
				if (p.hasProperty(RDF.type, OWL.DatatypeProperty))
					result.add(new EIDatatypeProperty(createEntity(p)));
				else if (p.hasProperty(RDF.type, OWL.ObjectProperty))
					result.add(new EIObjectProperty(createEntity(p)));
			}
		}
		return new ArrayList<EIProperty>(result);
	}

	/**
	 * @return the properties that carry a resource's preferred label
	 */
	public List<Property> getPrefLabelProperties() {
		// Only rdfs:label is returned, matching the label that createEntity reads.
		return Collections.singletonList(RDFS.label);
	}

	/**
	 * @return every descendant of the class when subClasses is true, else every ancestor
	 */
	private Set<Resource> relatedClasses(Resource c, boolean subClasses) {
		// Doubles as the visited set, so each class is expanded once and cycles end the walk.
		Set<Resource> found = new LinkedHashSet<Resource>();
		List<Resource> pending = new ArrayList<Resource>();
		pending.add(c);
		while (!pending.isEmpty()) {
			// Removing the last element makes pending a stack, so the walk is depth-first.
			Resource next = pending.remove(pending.size() - 1);
			// For descendants it takes subjects X where X subClassOf next; for ancestors it takes
			// objects Y where next subClassOf Y.
			List<? extends RDFNode> related = subClasses ? model.listSubjectsWithProperty(RDFS.subClassOf, next).toList()
					: model.listObjectsOfProperty(next, RDFS.subClassOf).toList();
			for (RDFNode r : related) {
				// Blank nodes, such as anonymous restriction classes, and literals are neither
				// collected nor expanded.
				if (r.isURIResource() && found.add(r.asResource()))
					pending.add(r.asResource());
			}
		}
		return found;
	}

	private List<EIClass> createClasses(Collection<Resource> classes) {
		List<EIClass> result = new ArrayList<EIClass>();
		for (Resource c : classes)
			result.add(new EIClass(createEntity(c)));
		return result;
	}

	private EIEntity createEntity(Resource r) {
		Statement label = r.getProperty(RDFS.label);
		// Falls back to the URI's local name when the resource has no rdfs:label.
		return EIEntity.create(EIURI.create(r.getURI()), null == label ? r.getLocalName() : label.getString());
	}
}
