/* Stand-in for the workflow platform (see README): archive documents as the platform's pages show them. */
package com.valdador.pwfl.archive;

import com.talrarex.util.DocumentData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentDataService {

    @Autowired
    private ArchiveStorage storage;

    /** The document of the file in the class, or null. */
    public DocumentData getDocumentDataByFileId(Long documentClassId, Long fileId) {
        WfDocument document = storage.documentOfFile(documentClassId, fileId);
        return document == null ? null : new DocumentData(document);
    }
}
