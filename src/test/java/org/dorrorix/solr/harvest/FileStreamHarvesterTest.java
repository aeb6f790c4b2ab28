/*
 * Runs FileStreamHarvester with tier "test" and node "node", so it reads test_node.txt, and
 * records what reaches a RecordingListener. The tests check how each file resource is mapped
 * through the ontology: label, institution, type, datatype and object values, a provider kept
 * apart, and deletions. Resources without a label or a known type are dropped. A second harvest
 * delivers nothing new, and a missing file starts no stream.
 */
package org.dorrorix.solr.harvest;

import static org.dorrorix.model.jena.TestOntology.DX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.dorrorix.model.EIDatatypeProperty;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.TestOntology;
import org.dorrorix.search.harvest.ResourceChangeEvent;
import org.dorrorix.services.InstitutionRegistry;
import org.junit.Test;

public class FileStreamHarvesterTest {

	static final EIEntity INSTITUTION = EIEntity.create(EIURI.create("http://localhost/institution"), "Institution");
	private static final String I = "http://localhost/i/";

	private final RecordingListener listener = new RecordingListener();
	/**
	 * An empty repository map is enough because the file harvester is built here without
	 * repository settings.
	 */
	private final FileStreamHarvester harvester = new FileStreamHarvester(TestOntology.load(), INSTITUTION,
			new InstitutionRegistry("test", "node", Collections.emptyMap()));

	private static EIEntity entity(String uri) {
		return EIEntity.create(EIURI.create(uri), null);
	}

	@Test
	public void harvestsTheFileOnceThroughTheOntology() {
		harvester.addChangeListener(listener);
		harvester.harvest();

		// One harvest gives exactly one stream with three events; r4, r5 and r6 are dropped, as
		// the last test shows.
		assertEquals(1, listener.starts);
		assertEquals(1, listener.ends);
		assertEquals(3, listener.events.size());
		assertTrue(harvester.hasInitialData());
		assertTrue(harvester.getHarvestInfo().startsWith("Dataset:"));
		// The harvest info names the file it read.
		assertTrue(harvester.getHarvestInfo().endsWith("[test_node.txt]"));

		ResourceChangeEvent microscope = listener.event(I + "r1");
		assertNull(microscope.getStatus());
		assertEquals("Confocal microscope", microscope.getEntity().getLabel());
		assertEquals(INSTITUTION, microscope.getInstitution());
		assertEquals("Microscope", microscope.getType().getLabel());
		// Both manufacturer values are kept as a set under one property key.
		assertEquals(new HashSet<String>(Arrays.asList("Acme Optics", "Acme Labs")),
				microscope.getDataTypeProperties().get(new EIDatatypeProperty(entity(DX + "manufacturer"))));
		assertEquals(Collections.singleton(EIURI.create(I + "imaging")),
				microscope.getObjectProperties().get(new EIObjectProperty(entity(DX + "usedFor"))));
		// the provider is set apart, not as an object property
		assertEquals(EIURI.create(I + "lab1"), microscope.getProvider());
		// usedFor is the only object property, so providedBy was not also added as one.
		assertEquals(1, microscope.getObjectProperties().size());

		// Harvesting again neither starts a stream nor adds events.
		harvester.harvest();
		assertEquals(1, listener.starts);
		assertEquals(3, listener.events.size());
	}

	@Test
	public void aMissingFileStartsNoStream() {
		FileStreamHarvester missing = new FileStreamHarvester(TestOntology.load(), INSTITUTION,
				new InstitutionRegistry("test", "missing", Collections.emptyMap()));
		missing.addChangeListener(listener);
		missing.harvest();
		assertEquals(0, listener.starts);
		assertFalse(missing.hasInitialData());
	}

	@Test
	public void mapsDeletionsAndDropsResourcesWithoutLabelOrKnownType() {
		harvester.addChangeListener(listener);
		harvester.harvest();

		ResourceChangeEvent deleted = listener.event(I + "r3");
		// The deletion keeps the deleted-flag URI as its status, with the label r3, the
		// institution and no type.
		assertEquals("http://eagle-i.org/ont/repo/1.0/isDeleted", deleted.getStatus());
		assertEquals("r3", deleted.getEntity().getLabel());
		assertEquals(INSTITUTION, deleted.getInstitution());
		assertNull(deleted.getType());
		// r4 has no label, r5 no type, r6 a type the ontology lacks
		assertNull(listener.event(I + "r4"));
		assertNull(listener.event(I + "r5"));
		assertNull(listener.event(I + "r6"));
	}
}
