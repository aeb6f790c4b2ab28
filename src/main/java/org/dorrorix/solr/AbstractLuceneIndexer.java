package org.dorrorix.solr;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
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
 * Processes a stream of resource change events and updates a Lucene index.
 */
public abstract class AbstractLuceneIndexer implements ResourceChangeListener, LuceneIndexSchema {

    private static final Log logger = LogFactory.getLog(AbstractLuceneIndexer.class);

    private static final boolean DEBUG = logger.isDebugEnabled();

    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    protected String indexerLabel;

    /** Maintains a change event count - purely for reporting */
    private int count;

    protected EIOntModel eiOntModel;

    protected Analyzer analyzer;

    protected Directory directory;

    private boolean indexEmpty;

    /** Stores all the provided classes that are held to be types of root (i.e.
     * institutionally created) resources. */
    private Set<EIEntity> resourceRoots = new HashSet<EIEntity>();

    /** The instance of IndexWriter that we use to do our indexing */
    private IndexWriter iwriter;

    /** Institutions whose documents have already been committed to the index at least once. */
    private Set<EIEntity> setInstitutionsWithInitialData = new HashSet<EIEntity>();

    /** Mapping URI to Documents.  Accumulate documents during a harvest, but commit only once per institution harvest. */
    private HashMap<EIURI, List<Document>> mapURIToDocuments;

    /** URIs deleted during the current stream, whose committed documents must not be read back. */
    private Set<EIURI> setDeletedURIs;

    private static final EIURI RESOURCE_PROVIDER_PROPERTY = EIURI.create("http://eagle-i.org/ont/app/1.0/PropertyGroup_RelatedResourceProvider");

    /**
     * Basic constructor.
     *
     * @param indexerLabel
     * @param eiOntModel
     * @param analyzer
     * @param directory
     */
    public AbstractLuceneIndexer(String indexerLabel, EIOntModel eiOntModel, Analyzer analyzer, Directory directory) {
        this.indexerLabel = indexerLabel;
        this.eiOntModel = eiOntModel;
        this.analyzer = analyzer;
        this.directory = directory;
        for (EIClass c : eiOntModel.getClassesInGroup("http://eagle-i.org/ont/app/1.0/ClassGroup_DataModelCreate")) { 
            resourceRoots.add(c.getEntity());
        }

        // The index is presumed to be empty at start.
        indexEmpty = true;
    }

    /**
     * Each call opens a new writer. The writer holds the directory write lock until it is closed,
     * and it creates the index if none exists. LIMITED keeps only the first 10,000 terms of each
     * field.
     */
    protected IndexWriter getWriter() throws CorruptIndexException, LockObtainFailedException, IOException {
        return new IndexWriter(directory, analyzer, IndexWriter.MaxFieldLength.LIMITED);
    }

    @Override
    public void onChangeStreamStart(EIEntity institution) {
        logger.debug(indexerLabel + ": onChangeStreamStart: " + institution.getLabel());
        count = 0;
        try {
            // This writer stays open until onChangeStreamEnd closes it, so the write lock is held
            // for the whole stream. Calling optimize between start and end cannot get a second
            // writer.
            iwriter = getWriter();
            // Create cache to accumulate all of this institution's resources.  We'll commit once per institution.
            mapURIToDocuments = new HashMap<EIURI, List<Document>>();
            setDeletedURIs = new HashSet<EIURI>();
        } catch (IOException e) {
            logger.error(indexerLabel + ": Error creating lucene IndexWriter" + e);
        }
    }

    /**
     * Counts the change events received, for reporting only.
     */
    @Override
    public void onChangeEvent(ResourceChangeEvent event) {
        assert (event != null) : indexerLabel + ": Null change event notification";
        count++;
        // Logs progress every 500 events, for example at 500 and at 1000.
        if (count % 500 == 0) 
            logger.debug(indexerLabel + ": Received " + count + " change events...");
    }

    /**
     * Commits the documents accumulated for the institution to the index.
     */
    @Override
    public boolean onChangeStreamEnd(EIEntity institution, Date lastModifiedDate) {
        logger.debug(indexerLabel + ": onChangeStreamEnd: " + institution.getLabel() + "   num change events " + count + " last modifed: " + dateFormat.format(lastModifiedDate));
        return commitDocumentCache(institution);
    }

    /**
     * Call only after onChangeStreamStart has opened the writer and the cache. Both are cleared
     * afterward, whatever the outcome, so each stream starts from nothing.
     */
    protected boolean commitDocumentCache(EIEntity institution) {
        boolean success = false;
        try {
            for (EIURI uri : mapURIToDocuments.keySet()) {
                if (setInstitutionsWithInitialData.contains(institution)) {
                    logger.debug(indexerLabel + ": Updating " + uri.toString());
                }
                List<Document> docs = mapURIToDocuments.get(uri);
                // The old documents are deleted before the new ones are added. A Lucene delete
                // affects only documents added before it, so the new documents survive and replace
                // the committed ones instead of duplicating them. While the index is known empty,
                // nothing is deleted.
                if (!indexEmpty) {
                    deleteDocumentsFromIndex(uri);
                }
                for (Document doc : docs) {
                    iwriter.addDocument(doc);
                }
            }
            // indexEmpty turns false only after a commit that wrote at least one URI. Until then,
            // lookups and deletes skip the index.
            if (mapURIToDocuments.size() > 0) {
                indexEmpty = false;
                setInstitutionsWithInitialData.add(institution);
            }
            success = true;
        } catch (Exception e) {
            logger.error(indexerLabel + ": Error updating Documents: indexEmpty: " + indexEmpty, e);
        } finally {
            try {
                // The writer and the cache are null when onChangeStreamStart could not open the
                // writer. success holds only if both the update loop and the close worked.
                if (iwriter != null) {
                    iwriter.close();
                    logger.debug(indexerLabel + ": Wrote " + mapURIToDocuments.size() + " updated Documents to index.");
                }
            } catch (Exception e) {
                logger.error(indexerLabel + ": Error closing IndexWriter after Document update", e);
                success = false;
                try {
                    // Releasing a lock left by the failed close lets the next getWriter obtain it.
                    if (IndexWriter.isLocked(directory)) {
                        IndexWriter.unlock(directory);
                    }
                } catch (IOException e2) {
                    logger.error(indexerLabel + ": Error unlocking after update", e2);
                }
            } finally {
                iwriter = null;
                mapURIToDocuments = null;
            }
        }
        return success;
    }

    /**
     * Returns the documents for the URI, from the cache or else from the index.
     */
    protected List<Document> getDocuments(EIURI uri) {
        // The cache exists only between stream start and stream end. A list read from the index is
        // cached so that edits to it are written back at commit. Returns null when neither the
        // cache nor the index holds the URI, or when the URI was deleted in this stream.
        List<Document> docs = mapURIToDocuments.get(uri);
        if (docs != null) {
            return docs;
        }
        if (!indexEmpty && !setDeletedURIs.contains(uri)) {
            docs = getDocumentsFromIndex(uri);
            if (docs != null) {
                setDocuments(uri, docs);
                return docs;
            }
        }
        return docs;
    }

    protected void setDocuments(EIURI uri, List<Document> docs) {
        mapURIToDocuments.put(uri, docs);
    }

    protected List<Document> getDocumentsFromIndex(EIURI uri) {
        IndexSearcher searcher = null;
        try {
            TermQuery uriQuery = new TermQuery(new Term(FIELD_URI, uri.toString()));
            // The read-only searcher sees only committed data, not documents added by the open
            // writer. This is why getDocuments checks the cache first.
            searcher = new IndexSearcher(directory, true);
            searcher.setDefaultFieldSortScoring(true, true);
            // Every hit is requested (the searcher caps the count at the index size), so the list
            // holds all the documents that share the URI.
            TopDocs docs = searcher.search(uriQuery, Integer.MAX_VALUE);
            if (docs.totalHits == 0) {
                return null;
            }
            List<Document> result = new ArrayList<Document>(docs.scoreDocs.length);
            for (ScoreDoc scoreDoc : docs.scoreDocs) {
                result.add(searcher.doc(scoreDoc.doc));
            }
            return result;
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

    protected List<Document> deleteDocuments(EIURI uri) {
        // The documents are fetched before removal so the caller gets what was deleted. The index
        // delete is issued at once on the stream's writer, not at commit.
        List<Document> docs = getDocuments(uri);
        mapURIToDocuments.remove(uri);
        setDeletedURIs.add(uri);
        if (!indexEmpty) {
            deleteDocumentsFromIndex(uri);
        }
        return docs;
    }

    protected void deleteDocumentsFromIndex(EIURI uri) {
        try {
            // TermQuery is not analyzed, so the URI must be indexed as one exact term for the
            // delete to match.
            TermQuery uriQuery = new TermQuery(new Term(FIELD_URI, uri.toString()));
            iwriter.deleteDocuments(uriQuery);
        } catch (IOException e) {
            logger.error(indexerLabel + ": Unexpected error during delete", e);
        }
    }

    @Override
    public void optimize() {
        // This indexer has committed nothing, so there is nothing to optimize.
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
