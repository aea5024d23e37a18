/* Stand-in for the workflow platform (see README): a document view of a process definition. */
package com.talrarex.database.documentViews;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DocumentViewsTable {

    private Long id;
    private String proc_def_id;
}
