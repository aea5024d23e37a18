/* Stand-in for the workflow platform (see README): a document found by the full-text search. */
package com.talrarex.util.FullTextSearch;

public class Dokumenty {

    private final String type_id;
    private final float score;
    private final String content;
    private final String document_id;
    private final String physical_id;

    public Dokumenty(String typeId, float score, String content, String documentId, String physicalId) {
        this.type_id = typeId;
        this.score = score;
        this.content = content;
        this.document_id = documentId;
        this.physical_id = physicalId;
    }

    /** The document class's id. */
    public String getType_id() {
        return type_id;
    }

    public float getScore() {
        return score;
    }

    public String getContent() {
        return content;
    }

    public String getDocument_id() {
        return document_id;
    }

    /** The file's id. */
    public String getPhysical_id() {
        return physical_id;
    }
}
