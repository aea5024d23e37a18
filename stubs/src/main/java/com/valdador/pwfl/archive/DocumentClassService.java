/* Stand-in for the workflow platform (see README): reading document classes; fetch names associations to load with the class (e.g. "indexes"). */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface DocumentClassService {

    DocumentClass get(Long id);

    DocumentClass get(Long id, String... fetch);

    /** The class with this name, or null. */
    DocumentClass getDocumentClass(String name);

    DocumentClass getDocumentClass(String name, String... fetch);

    List<DocumentClass> getAll(String... fetch);

    CountedResult<DocumentClass> getCountedResult(DetachedCriteria criteria, Pagination pagination);

    /** The class's name or description in the user's language; the stand-in keeps no translations, so the stored text. */
    String getDocumentClassTranslation(Long documentClassId, com.valdador.pwfl.translation.configElements.TranslatedFieldType field);
}
