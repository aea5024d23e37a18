/* Stand-in for the workflow platform (see README): one stored file, i.e. one version of an archive document (pm_files; the bytes are column data).
 * Where the platform keeps files on disk, the stand-in writes the bytes out when asked for the file's place: under
 * the folder of the setting ArchiveFilesPath (default <tmp>/workflow-archive/), named by the file id and the extension
 * of its name. */
package com.valdador.pwfl.archive;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pm_files")
public class WfFile {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // the lazy associations stay out of JSON replies
    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "docclassid")
    private DocumentClass documentClass;

    @Column(name = "filename")
    private String fileName;

    private String description;

    private String uploader;

    @Column(name = "checkedoutby")
    private String checkedOutBy;

    /** When the file was stored (the database sets it). */
    @Column(name = "created", insertable = false, updatable = false)
    private java.util.Date fileDate;

    @com.fasterxml.jackson.annotation.JsonIgnore
    @OneToOne(mappedBy = "file")
    private WfFileVersion version;

    @com.fasterxml.jackson.annotation.JsonIgnore
    @OneToMany(mappedBy = "file")
    private Set<ProcessDocumentLink> activityDocuments;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DocumentClass getDocumentClass() {
        return documentClass;
    }

    public void setDocumentClass(DocumentClass documentClass) {
        this.documentClass = documentClass;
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

    public String getUploader() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public String getCheckedOutBy() {
        return checkedOutBy;
    }

    public void setCheckedOutBy(String checkedOutBy) {
        this.checkedOutBy = checkedOutBy;
    }

    public java.util.Date getFileDate() {
        return fileDate;
    }

    public WfFileVersion getVersion() {
        return version;
    }

    public void setVersion(WfFileVersion version) {
        this.version = version;
    }

    /** The folder the file lies in, ending with "/". */
    public String getPath() {
        java.io.File configured = org.enhydra.shark.Shark.getInstance().getPathProperty("ArchiveFilesPath");
        String folder = (configured != null ? configured : new java.io.File(System.getProperty("java.io.tmpdir"), "workflow-archive")).getPath();
        new java.io.File(folder).mkdirs();
        return folder.endsWith("/") ? folder : folder + "/";
    }

    /** The file's name on disk (its id and extension); the bytes are written there first if they are not yet. */
    public String getSystemFileName() {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        java.io.File file = new java.io.File(getPath(), id + (dot < 0 ? "" : fileName.substring(dot)));
        if (!file.exists()) {
            try {
                java.nio.file.Files.write(file.toPath(),
                        new org.springframework.jdbc.core.JdbcTemplate(com.valdador.pwfl.database.DataSourceFactory.getDataSource())
                        .queryForObject("SELECT data FROM pm_files WHERE id = ?", byte[].class, id));
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Cannot write file " + id + " to " + file, e);
            }
        }
        return file.getName();
    }

    public String getFullPath() {
        return getPath() + getSystemFileName();
    }
}
