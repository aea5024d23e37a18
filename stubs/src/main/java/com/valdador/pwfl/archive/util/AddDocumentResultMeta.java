/* Stand-in for the workflow platform (see README): a stored document and whether it was stored as a new version of one already there. */
package com.valdador.pwfl.archive.util;

import com.valdador.pwfl.archive.WfDocument;

public class AddDocumentResultMeta {

    private final WfDocument document;
    private final Boolean savedAsNewVersion;

    private AddDocumentResultMeta(WfDocument document, Boolean savedAsNewVersion) {
        this.document = document;
        this.savedAsNewVersion = savedAsNewVersion;
    }

    public static Builder builder() {
        return new Builder();
    }

    public WfDocument getDocument() {
        return document;
    }

    public Boolean getSavedAsNewVersion() {
        return savedAsNewVersion;
    }

    public static class Builder {

        private WfDocument document;
        private Boolean savedAsNewVersion = false;

        public Builder document(WfDocument document) {
            this.document = document;
            return this;
        }

        public Builder savedAsNewVersion(Boolean savedAsNewVersion) {
            this.savedAsNewVersion = savedAsNewVersion;
            return this;
        }

        public AddDocumentResultMeta build() {
            return new AddDocumentResultMeta(document, savedAsNewVersion);
        }
    }
}
