/* Stand-in for the workflow platform (see README): what an upload to the archive stored. */
package com.talrarex.util.documents;

public class DocumentUploadResult {

    private final long fileId;

    public DocumentUploadResult(long fileId) {
        this.fileId = fileId;
    }

    public long getFileId() {
        return fileId;
    }
}
