/* Stand-in for the workflow platform (see README): the document templates, by name. */
package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;

public interface DocumentTemplateService {

    /** The template of this name, or null. */
    DocumentTemplateTable getByName(String name);
}
