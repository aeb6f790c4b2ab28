/*
 * Caches document writes and deletions by key field and key during a change stream, then applies
 * them to a Lucene index through a single IndexWriter opened at stream end. Subclasses read,
 * replace and remove documents with getDocument, setDocument and deleteDocument while events
 * arrive. getDocument falls back to the committed index and caches what it reads, so edits to that
 * document are written back at commit. commitDocumentCache applies the recorded deletions first,
 * then replaces each cached document by key, and clears both caches. The constructor also collects
 * the URIs of the embedded and search-flatten classes and their subclasses for isFlattenClass.
 */
package org.dorrorix.solr;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockObtainFailedException;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.harvest.ResourceChangeEvent;
import org.dorrorix.search.harvest.ResourceChangeListener;

/**
 * Processes a stream of resource change events and updates a Lucene index,
 * caching documents by key field and key until the stream ends.
 */
public abstract class AbstractLuceneIndexerNew implements ResourceChangeListener {

    private static final Log logger = LogFactory.getLog(AbstractLuceneIndexerNew.class);

    private static final boolean DEBUG = logger.isDebugEnabled();

    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    protected String indexerLabel;

    /** Maintains a change event count - purely for reporting */
    private int count;

    protected EIOntModel eiOntModel;

    protected Analyzer analyzer;

    protected Directory directory;

    /**
     * Set true by the constructor and false only after a commit that cached documents for a
     * non-null institution; it never returns to true. While it is true, index reads and deletions
     * are skipped because no document can be in the index yet.
     */
    private boolean indexEmpty;

    /** Documents to write, by key field and then by key. */
    private Map<String, Map<String, Document>> mapFieldToKeyToDocument;

    /** Keys to delete from the index, by key field. */
    private Map<String, Set<String>> mapFieldToDeletedKeySet;

    /** Stores all the provided classes that are held to be types of root (i.e.
     * institutionally created) resources. */
    private Set<EIEntity> resourceRoots = new HashSet<EIEntity>();

    /** Institutions whose documents have already been committed to the index at least once. */
    private Set<EIEntity> setInstitutionsWithInitialData = new HashSet<EIEntity>();

    /** URIs of the embedded and search-flatten classes and their subclasses. */
    private Set<EIURI> flattenTypeURIs = new HashSet<EIURI>();

    /**
     * Basic constructor.
     *
     * @param indexerLabel
     * @param eiOntModel
     * @param analyzer
     * @param directory
     */
    public AbstractLuceneIndexerNew(String indexerLabel, EIOntModel eiOntModel, Analyzer analyzer, Directory directory) {
        this.indexerLabel = indexerLabel;
        this.eiOntModel = eiOntModel;
        this.analyzer = analyzer;
        this.directory = directory;
        for (EIClass c : eiOntModel.getClassesInGroup("http://eagle-i.org/ont/app/1.0/ClassGroup_DataModelCreate")) {
            resourceRoots.add(c.getEntity());
        }
        // Runs after eiOntModel is assigned, since both class-group lookups go through it.
        initFlattenCache();

        // The index is presumed to be empty at start.
        indexEmpty = true;
    }

    private void initFlattenCache() {
        for (EIClass c : eiOntModel.getClassesInGroup("http://eagle-i.org/ont/app/1.0/ClassGroup_embedded_class")) {
            addFlattenClass(c);
        }
        for (EIClass c : eiOntModel.getClassesInGroup("http://eagle-i.org/ont/app/1.0/ClassGroup_SearchFlatten")) {
            addFlattenClass(c);
        }
    }

    /**
     * Adds the class URI and the URI of every class returned by getSubClasses; the set collapses
     * duplicates, so a class in both groups is stored once.
     */
    private void addFlattenClass(EIClass c) {
        flattenTypeURIs.add(c.getEntity().getURI());
        for (EIClass sub : eiOntModel.getSubClasses(c.getEntity().getURI())) {
            flattenTypeURIs.add(sub.getEntity().getURI());
        }
    }

    protected boolean isFlattenClass(EIURI uri) {
        return flattenTypeURIs.contains(uri);
    }

    /**
     * Each call opens a new writer on the directory, which takes the directory's write lock until
     * close; commitDocumentCache and optimize each open and close their own, so they must not
     * overlap.
     */
    protected IndexWriter getWriter() throws CorruptIndexException, LockObtainFailedException, IOException {
        return new IndexWriter(directory, analyzer, IndexWriter.MaxFieldLength.LIMITED);
    }

    /**
     * Only resets the event count; the caches are created lazily by setDocument and deleteDocument
     * and discarded by commitDocumentCache.
     */
    @Override
    public void onChangeStreamStart(EIEntity institution) {
        logger.debug(indexerLabel + ": onChangeStreamStart: " + institution.getLabel());
        count = 0;
    }

    /**
     * Counts the change events received, for reporting only.
     */
    @Override
    public void onChangeEvent(ResourceChangeEvent event) {
        assert (event != null) : indexerLabel + ": Null change event notification";
        count++;
        if (count % 500 == 0)
            logger.debug(indexerLabel + ": Received " + count + " change events...");
    }

    /**
     * Commits the cached deletions and documents to the index.
     */
    @Override
    public boolean onChangeStreamEnd(EIEntity institution, Date lastModifiedDate) {
        // institution is dereferenced here, so on this path it is never null when it reaches
        // commitDocumentCache.
        logger.debug(indexerLabel + ": onChangeStreamEnd: " + institution.getLabel() + "   num change events " + count + " last modifed: " + dateFormat.format(lastModifiedDate));
        return commitDocumentCache(institution);
    }

    /**
     * Returns true only if opening the writer, every add and the close all succeed; an IOException
     * inside deleteDocumentFromIndex is logged there and does not clear success.
     */
    protected boolean commitDocumentCache(EIEntity institution) {
        boolean success = false;
        IndexWriter iwriter = null;
        try {
            iwriter = getWriter();
            // Deleted keys are applied before cached documents, so a key that was deleted and then
            // set again in the same stream is removed and then written afresh.
            if (mapFieldToDeletedKeySet != null && !indexEmpty) {
                for (String field : mapFieldToDeletedKeySet.keySet()) {
                    Set<String> setDeletedKeys = mapFieldToDeletedKeySet.get(field);
                    for (String key : setDeletedKeys) {
                        deleteDocumentFromIndex(iwriter, field, key);
                    }
                }
            }
            if (mapFieldToKeyToDocument != null) {
                for (String field : mapFieldToKeyToDocument.keySet()) {
                    Map<String, Document> mapKeyToDocument = mapFieldToKeyToDocument.get(field);
                    for (String key : mapKeyToDocument.keySet()) {
                        Document doc = mapKeyToDocument.get(key);
                        // For each cached key the delete is issued before the add, so it removes
                        // the older indexed copy and not the one just added; e.g. key "k" under
                        // field "uri" already indexed ends with one document for "k". On an empty
                        // index there is nothing to remove.
                        if (!indexEmpty) {
                            deleteDocumentFromIndex(iwriter, field, key);
                        }
                        iwriter.addDocument(doc);
                    }
                }
                // size() counts key fields, not documents, so a field whose key map was emptied by
                // deleteDocument still marks the index as non-empty.
                if (institution != null && mapFieldToKeyToDocument.size() > 0) {
                    indexEmpty = false;
                    setInstitutionsWithInitialData.add(institution);
                }
            }
            success = true;
        } catch (Exception e) {
            logger.error(indexerLabel + ": Error updating Documents: indexEmpty: " + indexEmpty, e);
        } finally {
            try {
                if (iwriter != null) {
                    iwriter.close();
                }
                // success holds only if getWriter, the update loop and the close all worked.
                logger.debug(indexerLabel + ": Wrote updated Documents to index.");
            } catch (Exception e) {
                logger.error(indexerLabel + ": Error closing IndexWriter after Document update", e);
                success = false;
                // A failed close can leave the write lock held; forcing the unlock lets the next
                // getWriter open a writer.
                try {
                    if (IndexWriter.isLocked(directory)) {
                        IndexWriter.unlock(directory);
                    }
                } catch (IOException e2) {
                    logger.error(indexerLabel + ": Error unlocking after update", e2);
                }
            } finally {
                // Clearing the caches here runs whether or not the commit worked, so a failed
                // commit drops this stream's pending changes and the next stream starts empty.
                iwriter = null;
                mapFieldToKeyToDocument = null;
                mapFieldToDeletedKeySet = null;
            }
        }
        return success;
    }

    /**
     * Returns the document for the key, from the cache or else from the index.
     */
    protected Document getDocument(String keyField, String key) {
        // The cache is checked first, so a document set or edited in this stream is returned even
        // when its key was also recorded as deleted.
        if (mapFieldToKeyToDocument != null) {
            Map<String, Document> mapKeyToDocument = mapFieldToKeyToDocument.get(keyField);
            if (mapKeyToDocument != null) {
                Document doc = mapKeyToDocument.get(key);
                if (doc != null) {
                    return doc;
                }
            }
        }
        // Index lookups are skipped until a commit has written documents, and for a key deleted in
        // this stream. A document read from the index is cached so that edits to it are written
        // back at commit.
        Set<String> deletedKeySet = mapFieldToDeletedKeySet == null ? null : mapFieldToDeletedKeySet.get(keyField);
        if (!indexEmpty && (deletedKeySet == null || !deletedKeySet.contains(key))) {
            Document doc = getDocumentFromIndex(keyField, key);
            if (doc != null) {
                setDocument(keyField, key, doc);
                return doc;
            }
        }
        return null;
    }

    protected void setDocument(String keyField, String key, Document doc) {
        // The outer and inner maps are created on first use, because onChangeStreamStart does not
        // create them and a commit resets the outer map to null.
        if (mapFieldToKeyToDocument == null) {
            mapFieldToKeyToDocument = new HashMap<String, Map<String, Document>>();
        }
        Map<String, Document> mapKeyToDocument = mapFieldToKeyToDocument.get(keyField);
        if (mapKeyToDocument == null) {
            mapKeyToDocument = new HashMap<String, Document>();
            mapFieldToKeyToDocument.put(keyField, mapKeyToDocument);
        }
        mapKeyToDocument.put(key, doc);
    }

    /**
     * Opens a read-only searcher per call, so it sees only what earlier commits wrote, never
     * documents still held in the cache. Only the top hit is requested; an IOException is logged
     * and reported as null, the same as a missing key.
     */
    protected Document getDocumentFromIndex(String keyField, String key) {
        IndexSearcher searcher = null;
        try {
            TermQuery keyQuery = new TermQuery(new Term(keyField, key));
            searcher = new IndexSearcher(directory, true);
            TopDocs docs = searcher.search(keyQuery, 1);
            if (docs.totalHits == 0) {
                return null;
            }
            assert docs.scoreDocs.length == 1 : "Unique document key wasn't unique: " + key;
            return searcher.doc(docs.scoreDocs[0].doc);
        } catch (IOException e) {
            logger.error(e);
            return null;
        } finally {
            if (searcher != null) {
                try {
                    searcher.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Removes the document from the cache and, if the index may hold it,
     * records its key for deletion at commit.
     */
    protected void deleteDocument(String keyField, String key) {
        // Removing the cached copy keeps commitDocumentCache from writing it back.
        if (mapFieldToKeyToDocument != null) {
            Map<String, Document> mapKeyToDocument = mapFieldToKeyToDocument.get(keyField);
            if (mapKeyToDocument != null) {
                mapKeyToDocument.remove(key);
            }
        }
        // The key is recorded only if the index may hold it; on an empty index removing the cached
        // copy is enough, and getDocument has no index to read it back from.
        if (!indexEmpty) {
            if (mapFieldToDeletedKeySet == null) {
                mapFieldToDeletedKeySet = new HashMap<String, Set<String>>();
            }
            Set<String> deletedKeySet = mapFieldToDeletedKeySet.get(keyField);
            if (deletedKeySet == null) {
                deletedKeySet = new HashSet<String>();
                mapFieldToDeletedKeySet.put(keyField, deletedKeySet);
            }
            deletedKeySet.add(key);
        }
    }

    /**
     * Errors are logged and swallowed so one failed delete does not stop the rest of the commit.
     */
    private void deleteDocumentFromIndex(IndexWriter iwriter, String keyField, String key) {
        try {
            TermQuery keyQuery = new TermQuery(new Term(keyField, key));
            iwriter.deleteDocuments(keyQuery);
        } catch (IOException e) {
            logger.error(indexerLabel + ": Unexpected error during delete", e);
        }
    }

    @Override
    public void optimize() {
        // Nothing has been committed through this instance while indexEmpty holds, so no writer is
        // opened.
        if (indexEmpty) {
            return;
        }
        logger.debug(indexerLabel + ": Optimizing index...");
        IndexWriter iwriter = null;
        try {
            iwriter = getWriter();
            iwriter.optimize();
        } catch (Exception e) {
            logger.error(indexerLabel + ": Unexpected error during optimize", e);
        } finally {
            try {
                // A getWriter failure leaves iwriter null, and the lock then belongs to another writer.
                if (iwriter != null) {
                    iwriter.close();
                }
                logger.debug(indexerLabel + ": Optimize complete.");
            } catch (Exception e) {
                logger.error(indexerLabel + ": Error closing IndexWriter after optimize", e);
                try {
                    if (IndexWriter.isLocked(directory)) {
                        IndexWriter.unlock(directory);
                    }
                } catch (IOException e2) {
                    logger.error(indexerLabel + ": Error unlocking after optimize", e2);
                }
            }
        }
    }

}
