/*
 * Builds a new JenaEIOntModel from the classpath ontology.ttl on every call; DX is the namespace
 * of the test classes and properties.
 */
package org.dorrorix.model.jena;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.ModelFactory;

/**
 * Loads the shipped ontology for the tests.
 */
public final class TestOntology {

	public static final String DX = "http://dorrorix.org/ont/1.0/";

	public static JenaEIOntModel load() {
		OntModel model = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM);
		model.read(TestOntology.class.getResourceAsStream("/ontology.ttl"), null, "TTL");
		return new JenaEIOntModel(model);
	}
}
