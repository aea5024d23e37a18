/* Stand-in for the workflow platform (see README): an archive file as the platform's older pages see it: a file on
 * disk (path and stored name) with its original name, description, uploader, size and date. */
package com.talrarex.database.files;

import java.util.Date;

public class Files {

    private final Long id;
    private final String path;
    private final String name;
    private final String description;
    private final String orgName;
    private final String uploader;
    private final long size;
    private final Date date;

    public Files(Long id, String path, String name, String description, String orgName, String uploader, long size, Date date) {
        this.id = id;
        this.path = path;
        this.name = name;
        this.description = description;
        this.orgName = orgName;
        this.uploader = uploader;
        this.size = size;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getOrg_name() {
        return orgName;
    }

    public String getUploader() {
        return uploader;
    }

    public long getSize() {
        return size;
    }

    public Date getDate() {
        return date;
    }
}
