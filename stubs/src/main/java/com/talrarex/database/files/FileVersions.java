/* Stand-in for the workflow platform (see README): the version state of a file: in edit (checked out, by whom) or not. */
package com.talrarex.database.files;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FileVersions {

    public enum State {
        STATE_NORMAL, STATE_EDIT
    }

    private String state;
    private String checkout_user;
}
