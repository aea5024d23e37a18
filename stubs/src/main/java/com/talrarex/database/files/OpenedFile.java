/* Stand-in for the workflow platform (see README): a Word file a user opened in a session (pm_openedfiles). */
package com.talrarex.database.files;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OpenedFile {

    private Long id;
    private Long fileId;
    private String username;
    private String fileName;
    private String sessionId;
    private Date dateOfOpen;
}
