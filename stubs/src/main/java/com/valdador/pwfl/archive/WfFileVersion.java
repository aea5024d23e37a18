/* Stand-in for the workflow platform (see README): the place of a file in its document's version chain (pm_file_versions). */
package com.valdador.pwfl.archive;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pm_file_versions")
public class WfFileVersion {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "fileid")
    private WfFile file;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parentfileid")
    private WfFile parentFile;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "newestfileid")
    private WfFile newestFile;

    @Column(name = "version")
    private int version;

    private String comment;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public WfFile getFile() {
        return file;
    }

    public void setFile(WfFile file) {
        this.file = file;
    }

    public WfFile getParentFile() {
        return parentFile;
    }

    public void setParentFile(WfFile parentFile) {
        this.parentFile = parentFile;
    }

    public WfFile getNewestFile() {
        return newestFile;
    }

    public void setNewestFile(WfFile newestFile) {
        this.newestFile = newestFile;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
