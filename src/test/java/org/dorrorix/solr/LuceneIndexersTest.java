/*
 * Drives two indexer styles by hand through start, events, end and optimize, all over one
 * in-memory directory. UriIndexer keeps a list of documents per URI. KeyIndexer keeps one document
 * per field value. Results are read back with term searches on the URI field. A further test holds
 * the write lock with a foreign IndexWriter and checks that commits then fail while the lock stays
 * held. The last test checks which classes count as flattened.
 */
package org.dorrorix.solr;

import static org.dorrorix.model.jena.TestOntology.DX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.TestOntology;
import org.dorrorix.search.harvest.ResourceChangeEvent;
import org.dorrorix.search.harvest.ResourceChangeListener;
import org.junit.Test;

/**
 * Implementing the schema interface makes the FIELD_ constants usable without qualification.
 */
public class LuceneIndexersTest implements LuceneIndexSchema {

	private static final EIEntity INSTITUTION = EIEntity.create(EIURI.create("http://localhost/institution"), "Institution");
	private static final String A = "http://localhost/i/a", B = "http://localhost/i/b";

	/**
	 * Per test instance, so each test starts with an empty index; in the lock test both indexers
	 * share it.
	 */
	private final Directory index = new RAMDirectory();

	private static ResourceChangeEvent event(String uri, String label) {
		return new ResourceChangeEvent(null, EIEntity.create(EIURI.create(uri), label));
	}

	private static ResourceChangeEvent deletion(String uri) {
		// Any non-null status marks a deletion; the label is not needed.
		return new ResourceChangeEvent("http://eagle-i.org/ont/repo/1.0/isDeleted", EIEntity.create(EIURI.create(uri), null));
	}

	private static Document document(ResourceChangeEvent event) {
		Document doc = new Document();
		doc.add(new Field(FIELD_URI, event.getEntity().getURI().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field(FIELD_LABEL, event.getEntity().getLabel(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		return doc;
	}

	private List<String> labels(String uri) throws IOException {
		// A read-only searcher opened on each call sees the latest commit.
		IndexSearcher searcher = new IndexSearcher(index, true);
		List<String> labels = new ArrayList<String>();
		for (ScoreDoc hit : searcher.search(new TermQuery(new Term(FIELD_URI, uri)), 100).scoreDocs)
			labels.add(searcher.doc(hit.doc).get(FIELD_LABEL));
		searcher.close();
		// Sorting makes the assertions independent of hit order.
		Collections.sort(labels);
		return labels;
	}

	/** Appends a document to the URI's documents for each event, and deletes the URI on a deletion. */
	private class UriIndexer extends AbstractLuceneIndexer {
		UriIndexer() {
			super("uri indexer", TestOntology.load(), new StandardAnalyzer(Version.LUCENE_36), index);
		}

		@Override
		public void onChangeEvent(ResourceChangeEvent event) {
			super.onChangeEvent(event);
			EIURI uri = event.getEntity().getURI();
			if (null != event.getStatus()) {
				deleteDocuments(uri);
				return;
			}
			// Null for a URI with no documents, so a new list is started; setDocuments then
			// replaces the URI's documents with the grown list.
			List<Document> docs = getDocuments(uri);
			if (null == docs)
				docs = new ArrayList<Document>();
			docs.add(document(event));
			setDocuments(uri, docs);
		}
	}

	/** Keeps one document per URI, and deletes it on a deletion. */
	private class KeyIndexer extends AbstractLuceneIndexerNew {
		KeyIndexer() {
			super("key indexer", TestOntology.load(), new StandardAnalyzer(Version.LUCENE_36), index);
		}

		@Override
		public void onChangeEvent(ResourceChangeEvent event) {
			super.onChangeEvent(event);
			if (null != event.getStatus())
				deleteDocument(FIELD_URI, event.getEntity().getURI().toString());
			else
				setDocument(FIELD_URI, event.getEntity().getURI().toString(), document(event));
		}
	}

	@Test
	public void indexesEveryDocumentOfEachUri() throws IOException {
		UriIndexer indexer = new UriIndexer();
		indexer.onChangeStreamStart(INSTITUTION);
		indexer.onChangeEvent(event(A, "a1"));
		indexer.onChangeEvent(event(A, "a2"));
		indexer.onChangeEvent(event(B, "b1"));
		assertTrue(indexer.onChangeStreamEnd(INSTITUTION, new Date()));

		indexer.onChangeStreamStart(INSTITUTION);
		assertNull(indexer.getDocuments(EIURI.create("http://localhost/i/unknown")));
		indexer.onChangeEvent(event(A, "a3"));
		assertTrue(indexer.onChangeStreamEnd(INSTITUTION, new Date()));
		assertEquals(Arrays.asList("a1", "a2", "a3"), labels(A));

		indexer.onChangeStreamStart(INSTITUTION);
		indexer.onChangeEvent(deletion(B));
		// The deletion is visible through getDocuments before the stream ends.
		assertNull(indexer.getDocuments(EIURI.create(B)));
		indexer.onChangeStreamEnd(INSTITUTION, new Date());
		assertTrue(labels(B).isEmpty());

		indexer.optimize();
		// Optimizing keeps all three documents of A.
		assertEquals(3, labels(A).size());
	}

	@Test
	public void indexesOneDocumentPerKey() throws IOException {
		KeyIndexer indexer = new KeyIndexer();
		indexer.onChangeStreamStart(INSTITUTION);
		indexer.onChangeEvent(event(A, "a1"));
		indexer.onChangeEvent(event(B, "b1"));
		indexer.onChangeStreamEnd(INSTITUTION, new Date());

		indexer.onChangeStreamStart(INSTITUTION);
		// The committed document of A is readable in the next stream.
		assertEquals("a1", indexer.getDocument(FIELD_URI, A).get(FIELD_LABEL));
		// A deletion followed by a new event for the same key in one stream leaves only the new
		// document, a2.
		indexer.onChangeEvent(deletion(A));
		indexer.onChangeEvent(event(A, "a2"));
		indexer.onChangeEvent(deletion(B));
		assertNull(indexer.getDocument(FIELD_URI, B));
		assertTrue(indexer.onChangeStreamEnd(INSTITUTION, new Date()));
		indexer.optimize();
		assertEquals(Collections.singletonList("a2"), labels(A));
		assertTrue(labels(B).isEmpty());
	}

	@Test
	public void anotherWritersLockFailsTheCommitAndIsLeftHeld() throws IOException {
		ResourceChangeListener[] indexers = { new UriIndexer(), new KeyIndexer() };
		for (ResourceChangeListener indexer : indexers) {
			indexer.onChangeStreamStart(INSTITUTION);
			indexer.onChangeEvent(event(A, "a1"));
			// Each indexer first commits normally so that it has an index to work on.
			assertTrue(indexer.onChangeStreamEnd(INSTITUTION, new Date()));
		}
		// This writer takes the directory's write lock and keeps it until it is closed below.
		IndexWriter writer = new IndexWriter(index, new StandardAnalyzer(Version.LUCENE_36), IndexWriter.MaxFieldLength.LIMITED);
		for (ResourceChangeListener indexer : indexers) {
			// Neither optimize nor a failed stream end may release the other writer's lock.
			indexer.optimize();
			assertTrue(IndexWriter.isLocked(index));
			indexer.onChangeStreamStart(INSTITUTION);
			// The stream end reports false because it cannot commit while the lock is held.
			assertFalse(indexer.onChangeStreamEnd(INSTITUTION, new Date()));
			assertTrue(IndexWriter.isLocked(index));
		}
		writer.close();
	}

	/**
	 * Each flattened class is checked separately with its name as the message; Microscope, a class
	 * of the create group, must not count.
	 */
	@Test
	public void flattenClassesAreTheGroupsAndAllTheirDescendants() {
		KeyIndexer indexer = new KeyIndexer();
		for (String c : new String[] { "Contact", "EmailContact", "Technique", "Assay", "ImagingAssay" })
			assertTrue(c, indexer.isFlattenClass(EIURI.create(DX + c)));
		assertFalse(indexer.isFlattenClass(EIURI.create(DX + "Microscope")));
	}
}
