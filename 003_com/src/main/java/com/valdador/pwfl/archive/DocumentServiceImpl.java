/*
 * Document operations built on the file layer: a document is a file plus its row in its class
 * index table. Writes therefore go through FileService or FileSaver, and reads come back through
 * DocumentFinder by file id or document id. An update writes the index values through the file
 * service and then sets the expired flag directly in pm_idx000 followed by the class id. Attaching
 * to a process goes through the file saver, and detaching goes through ActivityDocumentService.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentServiceImpl implements DocumentService {

    @Autowired
    private FileService fileService;
    @Autowired
    private FileSaver saver;
    @Autowired
    private DocumentFinder documentFinder;
    @Autowired
    private QueryExecutor executor;
    @Autowired
    private ActivityDocumentService ads;

    @Override
    public WfDocument addDocument(DocumentDefinition definition) {
        // The file is stored first, through the saver that FileService returns; the document is
        // then read back from the index table of the file's class, by file id.
        WfFile file = fileService.getFileSaver().addFile(definition);
        WfDocument doc = documentFinder.findByFileId(file.getId(), file.getDocumentClass().getId());
        return doc;

    }

    @Override
    public WfDocument getDocument(Long documentId, Long documentClassId) {

        return documentFinder.getDocument(documentId, documentClassId);
    }

    @Override
    public void updateDocument(WfDocument document) {

        // Values are keyed by index id, so a repeated id keeps its last value; the expired flag is
        // written after the other indexes.
        List<IndexInfo> indexes = document.getIndexes();
        Map<Long, Object> indexValues = convertIndexes(indexes);
        Long fileId = document.getFile().getId();
        fileService.changeFileIndexes(fileId, indexValues);
        changeExpiration(document);

    }

    private void changeExpiration(WfDocument document) {
        // Writes 1 or 0 into the class-table row whose id is the document id.
        SQLQuery sql = executor.createSQLQuery("update pm_idx000" + document.getDocumentClassId() + " set expired=:expired where id=:id");
        sql.setParameter("id", document.getId());
        int expired = 0;
        if (document.isExpired()) {
            expired = 1;
        }
        sql.setParameter("expired", expired);
        sql.executeUpdate();
    }

    private Map<Long, Object> convertIndexes(List<IndexInfo> indexes) {
        Map<Long, Object> indexValues = new HashMap<Long, Object>();
        for (IndexInfo indexInfo : indexes) {
            indexValues.put(indexInfo.getId(), indexInfo.getValue());
        }
        return indexValues;
    }

    public void deleteDocument(Long documentId, Long documentClassId) {
        WfDocument doc = getDocument(documentId, documentClassId);
        deleteDocument(doc);
    }

    public void deleteDocument(WfDocument document) {
        // A document is removed by deleting its underlying file.
        fileService.deleteFile(document.getFile().getId());
    }

    @Override
    public void deleteAllDocumentVersions(WfDocument document) {
        // Starts from the given file loaded with its version, follows getParentFile up the chain
        // until a file has no parent, and deletes that first file.
        WfFile theOldestFile = fileService.getFile(document.getFile().getId(), "version");
        WfFileVersion version = fileService.getVersionForFile(theOldestFile.getId());
        WfFile parentFile = version.getParentFile();
        boolean isNext = true;
        // walk up the version chain to the first version
        while(isNext) {
            if(parentFile == null) {
                isNext = false;
                break;
            } else {
                theOldestFile = parentFile;
                parentFile = fileService.getVersionForFile(parentFile.getId()).getParentFile();
            }

        }
        fileService.deleteFile(theOldestFile.getId());
    }

    public void attachDocumentToProcess(Long documentId, Long documentClassId, String userName, String processId, String activityId) {
        WfDocument doc = getDocument(documentId, documentClassId);
        attachDocumentToProcess(doc, userName, processId, activityId);
    }

    @Override
    public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId) {

        WfFile file = document.getFile();
        saver.attachFileToProcess(file.getId(), userName, processId, activityId);
    }

    public void detachDocumentFromProcess(Long documentId, Long documentClassId, String processId) {
        WfDocument doc = getDocument(documentId, documentClassId);
        detachDocumentFromProcess(doc, processId);
    }

    @Override
    public void detachDocumentFromProcess(WfDocument document, String processId) {
        ads.detachDocument(document, processId);
    }

    @Override
    public void detachDocumentFromActivity(WfDocument document, String processId, String activityId) {
        ads.detachDocumentFromActivity(document, processId, activityId);

    }

    @Override
    @Transactional
    public WfDocument getDocument(Long fileId) {
        // Resolves the newest version of the given file and returns its document, searched in the
        // document class of the file that was passed in.
        WfFile file = fileService.getFile(fileId, "version");
        WfFile newestFile = fileService.getFile(file.getVersion().getNewestFile().getId());
        Long dcId = file.getDocumentClass().getId();
        return documentFinder.findByFileId(newestFile.getId(), dcId);
    }
}
