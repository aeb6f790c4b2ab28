package org.dorrorix.solr.harvest;

import static org.dorrorix.solr.harvest.FileStreamHarvesterTest.INSTITUTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;

import com.sun.net.httpserver.HttpServer;

import org.dorrorix.model.jena.TestOntology;
import org.dorrorix.services.InstitutionRegistry;
import org.dorrorix.stubs.RepositoryStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MultiDataSourceStreamHarvesterTest {

	private final RecordingListener listener = new RecordingListener();
	private final FileStreamHarvester file = new FileStreamHarvester(TestOntology.load(), INSTITUTION,
			new InstitutionRegistry("test", "node", Collections.emptyMap()));
	private HttpServer repository;
	private RepositoryStreamHarvester repositoryHarvester;
	private final MultiDataSourceStreamHarvester multi = new MultiDataSourceStreamHarvester();

	@Before
	public void startRepository() throws IOException {
		repository = RepositoryStandIn.start(0, Paths.get(System.getProperty("basedir"), "stubs", "repository.ttl").toString(), "search", "secret");
		repositoryHarvester = RepositoryStreamHarvesterTest.harvester(repository, "", "secret");
		multi.addDataHarvester(file);
		multi.addDataHarvester(repositoryHarvester);
		multi.addChangeListener(listener);
	}

	@After
	public void stopRepository() {
		repository.stop(0);
	}

	@Test
	public void harvestDeliversEverySourceToTheListener() {
		multi.harvest();
		assertEquals(2, listener.starts);
		// Three events come from the file source and four from the repository, matching the counts
		// in the single-source tests.
		assertEquals(3 + 4, listener.events.size());
	}

	@Test
	public void pollingOptimizesOnceAfterEverySourceHasItsData() throws InterruptedException {
		multi.startPolling();
		listener.await(() -> listener.optimizes > 0);
		// Both stream ends must come before the first optimize, so optimize waits until every
		// source has its initial data.
		assertEquals(2, listener.endsAtFirstOptimize);
		assertTrue(multi.hasInitialData());
		// a round takes two pauses of 2 s; wait out the next one
		Thread.sleep(6000);
		assertEquals(1, listener.optimizes);
	}

	@Test
	public void aSingleHarvesterPollsByItself() throws InterruptedException {
		// Polling only the file harvester, not the multi one, yields just the file's three events.
		file.startPolling();
		listener.await(() -> listener.ends > 0);
		assertEquals(3, listener.events.size());
	}
}
