/*
 * Holds the details of one uploaded document, built through its Lombok builder because the
 * all-arguments constructor is package-private.
 */
package com.valdador.cuf.web.dto.archive;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class DocumentUploadResult {
    private long id;

    private long documentId;
    private String description;
    private String fileName;
    private String systemFileName;
    private Date fileDate;
    private String path;
    private String uploader;
    private String fullPath;
    private long size;
}
