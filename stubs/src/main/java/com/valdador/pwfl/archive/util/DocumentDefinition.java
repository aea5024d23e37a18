/* Stand-in for the workflow platform (see README): what to store as a new archive document or a new version, and the file
 * stored from it. */
package com.valdador.pwfl.archive.util;

import java.io.InputStream;
import java.util.Map;

public class DocumentDefinition {

    private Long documentClassId;
    private String fileName;
    private String description;
    private String userName;
    private Map<Long, Object> indexes;
    private InputStream inputStream;
    private String processId;
    private Boolean saveAsNewVersion;
    private com.valdador.pwfl.archive.WfFile storedFile;

    /** The file the archive stored from this definition (DocumentService.addDocument), or null. */
    public com.valdador.pwfl.archive.WfFile getStoredFile() {
        return storedFile;
    }

    public void setStoredFile(com.valdador.pwfl.archive.WfFile storedFile) {
        this.storedFile = storedFile;
    }

    public Long getDocumentClassId() {
        return documentClassId;
    }

    public void setDocumentClassId(Long documentClassId) {
        this.documentClassId = documentClassId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** Index values by index id. */
    public Map<Long, Object> getIndexes() {
        return indexes;
    }

    public void setIndexes(Map<Long, Object> indexes) {
        this.indexes = indexes;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public Boolean getSaveAsNewVersion() {
        return saveAsNewVersion;
    }

    public void setSaveAsNewVersion(Boolean saveAsNewVersion) {
        this.saveAsNewVersion = saveAsNewVersion;
    }

    private String activityId;

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
}
