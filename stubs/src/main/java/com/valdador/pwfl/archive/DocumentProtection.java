/* Stand-in for the workflow platform (see README): a conditional right of a user or group on a document class. */
package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DocumentProtection {

    private Long id;
    private DocumentClass documentClass;
    private String userId;
    private Boolean isGroup;
}
