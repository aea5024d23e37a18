/* Stand-in for the workflow platform (see README): an archive document as the platform's pages show it:
 * its ids, index values (as text) and the process and activity it is shown for. */
package com.talrarex.util;

import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocumentData {

    private final long lDocumentId;
    private final long lDocClassId;
    private final long lFileId;
    private List<IndexData> alIndecies = new ArrayList<IndexData>();
    private String sActivityId;
    private String sProcessId;
    private long lDocumentRights;

    public DocumentData(WfDocument document) {
        lDocumentId = document.getId();
        lDocClassId = document.getDocumentClassId();
        lFileId = document.getFile().getId();
        for (IndexInfo index : document.getIndexes()) {
            Object value = index.getValue();
            String text = value == null ? "" : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value)
                    : value.toString();
            alIndecies.add(new IndexData(index.getId(), index.getName(), text));
        }
    }

    public long getLDocumentId() {
        return lDocumentId;
    }

    public long getLDocClassId() {
        return lDocClassId;
    }

    public long getLFileId() {
        return lFileId;
    }

    public List<IndexData> getAlIndecies() {
        return alIndecies;
    }

    public void setAlIndecies(List<IndexData> alIndecies) {
        this.alIndecies = alIndecies;
    }

    /** The stand-in archive keeps no archiving or expiry dates. */
    public String getSDocumentDate() {
        return "";
    }

    public String getSExpiretionDate() {
        return "";
    }

    /** The viewer's rights to the document (bits 0-1 delete, 2-3 modify; the value 1 grants). */
    public long getLDocumentRights() {
        return lDocumentRights;
    }

    public void setLDocumentRights(long lDocumentRights) {
        this.lDocumentRights = lDocumentRights;
    }

    public String getSActivityId() {
        return sActivityId;
    }

    public void setSActivityId(String sActivityId) {
        this.sActivityId = sActivityId;
    }

    public String getSProcessId() {
        return sProcessId;
    }

    public void setSProcessId(String sProcessId) {
        this.sProcessId = sProcessId;
    }
}
