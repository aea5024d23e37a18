/* Stand-in for the workflow platform (see README): a storage directory on a device (pm_directories), under
 * the device's folder or under another directory. */
package com.valdador.pwfl.archive;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Maps a directory row with lazily loaded links to its device and parent directory, which
 * ArchiveStorageService.getDirectory initializes up the parent chain; size, free space and
 * threshold are plain columns with unchecked setters.
 */
@Entity
@Table(name = "pm_directories")
public class Directory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "deviceid")
    private Device device;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "rootdirid")
    private Directory rootDir;
    @Column(name = "directoryname")
    private String directoryName;
    @Column(name = "directorysize")
    private long directorySize;
    @Column(name = "directoryfreespace")
    private long directoryFreeSpace;
    @Column(name = "directorythreshold")
    private long directoryThreshold;

    public Long getId() {
        return id;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Directory getRootDir() {
        return rootDir;
    }

    public void setRootDir(Directory rootDir) {
        this.rootDir = rootDir;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public long getDirectorySize() {
        return directorySize;
    }

    public void setDirectorySize(long directorySize) {
        this.directorySize = directorySize;
    }

    public long getDirectoryFreeSpace() {
        return directoryFreeSpace;
    }

    public void setDirectoryFreeSpace(long directoryFreeSpace) {
        this.directoryFreeSpace = directoryFreeSpace;
    }

    public long getDirectoryThreshold() {
        return directoryThreshold;
    }

    public void setDirectoryThreshold(long directoryThreshold) {
        this.directoryThreshold = directoryThreshold;
    }
}
