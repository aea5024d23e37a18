/* Stand-in for the workflow platform (see README): an archive document: a row of its class's index table with its file, index values and expired flag. */
package com.valdador.pwfl.archive;

import java.util.List;

public class WfDocument {

    private final Long id;
    private final Long documentClassId;
    private final WfFile file;
    private final List<IndexInfo> indexes;
    private boolean expired;

    public WfDocument(Long id, Long documentClassId, WfFile file, List<IndexInfo> indexes) {
        this.id = id;
        this.documentClassId = documentClassId;
        this.file = file;
        this.indexes = indexes;
    }

    public Long getId() {
        return id;
    }

    public Long getDocumentClassId() {
        return documentClassId;
    }

    public WfFile getFile() {
        return file;
    }

    public WfFileVersion getVersion() {
        return file.getVersion();
    }

    public List<IndexInfo> getIndexes() {
        return indexes;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public IndexInfo getIndexById(Long indexId) {
        for (IndexInfo index : indexes) {
            if (index.getId().equals(indexId)) {
                return index;
            }
        }
        return null;
    }

    public IndexInfo getIndexByName(String name) {
        for (IndexInfo index : indexes) {
            if (index.getName().equals(name)) {
                return index;
            }
        }
        return null;
    }
}
