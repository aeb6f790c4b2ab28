package org.dorrorix.solr.harvest;

import static org.dorrorix.solr.harvest.FileStreamHarvesterTest.INSTITUTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import com.sun.net.httpserver.HttpServer;

import org.dorrorix.model.jena.TestOntology;
import org.dorrorix.services.InstitutionRegistry;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.stubs.RepositoryStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RepositoryStreamHarvesterTest {

	private File data;
	private HttpServer repository;

	@Before
	public void startRepository() throws IOException {
		// Copying keeps the shared stub file intact when a test appends to the data.
		data = File.createTempFile("repository", ".ttl");
		Files.copy(Paths.get(System.getProperty("basedir"), "stubs", "repository.ttl"), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		repository = RepositoryStandIn.start(0, data.getPath(), "search", "secret");
	}

	@After
	public void stopRepository() {
		repository.stop(0);
		data.delete();
	}

	static RepositoryStreamHarvester harvester(HttpServer repository, String path, String password) {
		// The path is appended to the server root: an empty path reaches the harvest endpoint,
		// while any other prefix misses it.
		RepositoryHttpConfig config = new RepositoryHttpConfig("http://localhost:" + repository.getAddress().getPort() + path, "search", password);
		return new RepositoryStreamHarvester(TestOntology.load(), INSTITUTION, new InstitutionRegistry("test", "node",
				Collections.singletonMap(INSTITUTION.getURI().toString(), config)));
	}

	@Test
	public void harvestsEverythingThenOnlyWhatChanged() throws IOException {
		RecordingListener listener = new RecordingListener();
		RepositoryStreamHarvester harvester = harvester(repository, "", "secret");
		harvester.addChangeListener(listener);

		harvester.harvest();
		assertEquals(4, listener.events.size());
		assertEquals("http://localhost/repository/i/core", listener.event("http://localhost/repository/i/scope").getProvider().toString());
		assertTrue(harvester.hasInitialData());

		// Nothing has changed since the first harvest, so this one starts no new stream and the
		// start count stays at 1.
		harvester.harvest();
		assertEquals(1, listener.starts);

		// Appending a resource with a later modified date makes it the only one the next harvest
		// should deliver, as the fifth event.
		Files.write(data.toPath(), ("r:flask a dx:Reagent ; rdfs:label \"Flask\" ;"
				+ " dcterms:modified \"2026-12-05T00:00:00.000Z\"^^xsd:dateTime .\n").getBytes(), StandardOpenOption.APPEND);
		harvester.harvest();
		assertEquals(2, listener.starts);
		assertEquals(5, listener.events.size());
		assertEquals("Flask", listener.events.get(4).getEntity().getLabel());
	}

	@Test
	public void errorStatusesDeliverNothing() {
		RecordingListener listener = new RecordingListener();
		RepositoryStreamHarvester wrongPassword = harvester(repository, "", "wrong");
		RepositoryStreamHarvester wrongPath = harvester(repository, "/missing", "secret");
		wrongPassword.addChangeListener(listener);
		wrongPath.addChangeListener(listener);
		wrongPassword.harvest();
		wrongPath.harvest();
		assertEquals(0, listener.starts);
		assertFalse(wrongPassword.hasInitialData());

		RepositoryStreamHarvester harvester = harvester(repository, "", "secret");
		harvester.addChangeListener(listener);
		harvester.harvest();
		// The same listener then receives exactly the four events, showing that the failed
		// harvests delivered none and that the server still answers.
		assertEquals(4, listener.events.size());
	}
}
