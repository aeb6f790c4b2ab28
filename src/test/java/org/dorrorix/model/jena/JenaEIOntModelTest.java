/*
 * Checks JenaEIOntModel against the shipped ontology: group membership, transitive descendants,
 * provider properties, class lookup and inherited properties. Results are compared as sets, so the
 * order the model returns them in does not matter.
 */
package org.dorrorix.model.jena;

import static org.dorrorix.model.jena.TestOntology.DX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIDatatypeProperty;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.junit.Test;

public class JenaEIOntModelTest {

	/**
	 * JUnit creates a new instance for each test method, so each test reads its own copy of the
	 * ontology.
	 */
	private final JenaEIOntModel model = TestOntology.load();

	/**
	 * Compares only URI strings, so the labels the model picks do not matter.
	 */
	private static Set<String> uris(List<EIClass> classes) {
		Set<String> result = new HashSet<String>();
		for (EIClass c : classes)
			result.add(c.getEntity().getURI().toString());
		return result;
	}

	private static Set<String> set(String... uris) {
		return new HashSet<String>(Arrays.asList(uris));
	}

	private static EIEntity entity(String uri) {
		// A null label is enough because entity and property equality use only the URI.
		return EIEntity.create(EIURI.create(uri), null);
	}

	@Test
	public void classGroupsAndEveryDescendant() {
		assertEquals(set(DX + "Instrument", DX + "Microscope", DX + "Reagent", DX + "Organization"),
				uris(model.getClassesInGroup("http://eagle-i.org/ont/app/1.0/ClassGroup_DataModelCreate")));
		assertEquals(set(DX + "Technique"), uris(model.getClassesInGroup("http://eagle-i.org/ont/app/1.0/ClassGroup_SearchFlatten")));
		// The grandchild ImagingAssay shows that the walk is transitive; Technique itself is
		// absent.
		assertEquals(set(DX + "Assay", DX + "ImagingAssay"), uris(model.getSubClasses(EIURI.create(DX + "Technique"))));
		assertEquals(Collections.singleton(EIURI.create(DX + "providedBy")), model.getResourceProviderProperties());
	}

	@Test
	public void classesAndInheritedProperties() {
		assertTrue(model.isModelClassURI(DX + "Microscope"));
		// A property URI is not a model class.
		assertFalse(model.isModelClassURI(DX + "manufacturer"));
		assertNull(model.getClass(EIURI.create(DX + "Spaceship")));
		// A class with an rdfs:label takes that label.
		assertEquals("Microscope", model.getClass(EIURI.create(DX + "Microscope")).getEntity().getLabel());

		// Microscope inherits from Instrument and from its superclass Resource
		Set<EIProperty> properties = new HashSet<EIProperty>(model.getProperties(EIURI.create(DX + "Microscope")));
		// The kinds must match too, since a datatype and an object property with the same URI are
		// not equal.
		assertEquals(new HashSet<EIProperty>(Arrays.asList(new EIDatatypeProperty(entity(DX + "manufacturer")),
				new EIObjectProperty(entity(DX + "usedFor")), new EIObjectProperty(entity(DX + "providedBy")))), properties);
	}
}
