/*
 * Builds a harvest pipeline from command-line arguments and runs it until the process is stopped.
 * It loads the classpath ontology into a JenaEIOntModel and registers one institution with its
 * repository settings. A file harvester and a repository harvester share that model, institution
 * and registry, and both feed one MultiDataSourceStreamHarvester. An anonymous indexer subclass
 * writes one Lucene document per resource URI, deletes it on a deletion event, and prints the live
 * index contents after each stream.
 */
package org.dorrorix.examples;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIOntModel;
import org.dorrorix.search.harvest.ResourceChangeEvent;
import org.dorrorix.services.InstitutionRegistry;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.solr.AbstractLuceneIndexerNew;
import org.dorrorix.solr.LuceneIndexSchema;
import org.dorrorix.solr.harvest.FileStreamHarvester;
import org.dorrorix.solr.harvest.MultiDataSourceStreamHarvester;
import org.dorrorix.solr.harvest.RepositoryStreamHarvester;

/**
 * Harvests the file &lt;tier&gt;_&lt;node&gt;.txt of the working directory and a repository
 * into a Lucene index, polling until stopped, and prints the index after each stream.
 * Arguments: tier, local node id, institution URI, repository URL, username, password, index folder.
 */
public class HarvestExample {

	/**
	 * Name of the stored field for the resource type's label, kept beside the schema's own fields.
	 */
	private static final String FIELD_TYPE = "type";

	public static void main(String[] args) throws IOException, InterruptedException {
		// OWL_MEM is Jena's in-memory OWL spec without a reasoner, so only triples stated in the
		// Turtle file are seen.
		OntModel ontology = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM);
		ontology.read(HarvestExample.class.getResourceAsStream("/ontology.ttl"), null, "TTL");
		JenaEIOntModel eiOntModel = new JenaEIOntModel(ontology);

		// args[2] serves both as this entity's URI and as the registry map key below, so registry
		// lookups by institution URI find the repository settings.
		EIEntity institution = EIEntity.create(EIURI.create(args[2]), "Institution");
		InstitutionRegistry registry = new InstitutionRegistry(args[0], args[1],
				Collections.singletonMap(args[2], new RepositoryHttpConfig(args[3], args[4], args[5])));
		// Both harvesters are final because the anonymous indexer reads their harvest info at the
		// end of each stream.
		final FileStreamHarvester fileHarvester = new FileStreamHarvester(eiOntModel, institution, registry);
		final RepositoryStreamHarvester repositoryHarvester = new RepositoryStreamHarvester(eiOntModel, institution, registry);
		MultiDataSourceStreamHarvester harvester = new MultiDataSourceStreamHarvester();
		harvester.addDataHarvester(fileHarvester);
		harvester.addDataHarvester(repositoryHarvester);

		// the indexer takes the index to be empty at start
		final Directory directory = FSDirectory.open(new File(args[6]));
		StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_36);
		// A writer in CREATE mode that is opened and closed at once replaces any index already in
		// args[6] with an empty one.
		new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_36, analyzer).setOpenMode(IndexWriterConfig.OpenMode.CREATE)).close();

		// The indexer shares the analyzer and the directory that were just cleared.
		harvester.addChangeListener(new AbstractLuceneIndexerNew("example", eiOntModel, analyzer, directory) {
			@Override
			public void onChangeEvent(ResourceChangeEvent event) {
				super.onChangeEvent(event);
				String uri = event.getEntity().getURI().toString();
				// A non-null status marks a deletion; returning here keeps deletions, whose type
				// the file harvester leaves null, away from getType().getLabel() below.
				if (null != event.getStatus()) {
					deleteDocument(LuceneIndexSchema.FIELD_URI, uri);
					return;
				}
				Document doc = new Document();
				// The URI is NOT_ANALYZED so that the single exact term matches the key used by
				// setDocument and deleteDocument.
				doc.add(new Field(LuceneIndexSchema.FIELD_URI, uri, Field.Store.YES, Field.Index.NOT_ANALYZED));
				// Only the label is ANALYZED, so it is tokenized by the StandardAnalyzer for text
				// search.
				doc.add(new Field(LuceneIndexSchema.FIELD_LABEL, event.getEntity().getLabel(), Field.Store.YES, Field.Index.ANALYZED));
				doc.add(new Field(FIELD_TYPE, event.getType().getLabel(), Field.Store.YES, Field.Index.NOT_ANALYZED));
				doc.add(new Field(LuceneIndexSchema.FIELD_INSTITUTION_URI, event.getInstitution().getURI().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
				// Keyed on the URI field, so a later event for the same URI replaces this
				// document.
				setDocument(LuceneIndexSchema.FIELD_URI, uri, doc);
			}

			@Override
			public boolean onChangeStreamEnd(EIEntity institution, Date lastModifiedDate) {
				// The superclass runs first so the stream is committed before the reader opens,
				// and its result is kept as this method's result.
				boolean success = super.onChangeStreamEnd(institution, lastModifiedDate);
				try {
					IndexReader reader = IndexReader.open(directory);
					System.out.println("The index holds " + reader.numDocs() + " resources:");
					// maxDoc also counts deleted slots, so the loop skips them, and only numDocs
					// live documents are printed.
					for (int i = 0; i < reader.maxDoc(); i++) {
						if (reader.isDeleted(i))
							continue;
						Document doc = reader.document(i);
						System.out.println("  " + doc.get(LuceneIndexSchema.FIELD_URI) + "  " + doc.get(LuceneIndexSchema.FIELD_LABEL) + "  (" + doc.get(FIELD_TYPE) + ")");
					}
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.out.println(fileHarvester.getHarvestInfo());
				System.out.println(repositoryHarvester.getHarvestInfo());
				return success;
			}
		});
		// Polls the two sources in the background; main then sleeps so the JVM stays up.
		harvester.startPolling();
		// the poller is a daemon thread: keep polling until stopped
		Thread.sleep(Long.MAX_VALUE);
	}
}
