package org.dorrorix.solr;

/**
 * Names of the fields used in the Lucene index.
 */
public interface LuceneIndexSchema {
    /**
     * The key term for URI lookups and deletes in AbstractLuceneIndexer.
     */
    String FIELD_URI = "uri";
    String FIELD_STUB = "stub";
    String FIELD_ENTITY_LABEL = "entity_label";
    String FIELD_INSTITUTION_URI = "institution_uri";
    String FIELD_LABEL = "label";
}
