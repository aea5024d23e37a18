/* Stand-in for the workflow platform (see README): archive files (pm_files, pm_file_versions): reading, contents, check-out and check-in. */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FileServiceImpl implements FileService {

    @Autowired
    private ArchiveStorage storage;

    @Autowired
    private org.springframework.transaction.PlatformTransactionManager transactionManager;

    /** The file, or null; fetch names associations to load with it (e.g. "version"). */
    @Override
    public WfFile getFile(Long fileId, String... fetch) {
        return storage.file(fileId, fetch);
    }

    /** Only the newest version can be checked out, and only by one user at a time. */
    @Override
    public void checkOut(Long fileId, String userName) {
        WfFile file = storage.requiredFile(fileId);
        if (!storage.isNewest(file)) {
            throw new IllegalStateException("File " + fileId + " is not the newest version of its document");
        }
        if (file.getCheckedOutBy() != null && !file.getCheckedOutBy().equals(userName)) {
            throw new IllegalStateException("File " + fileId + " is checked out by " + file.getCheckedOutBy());
        }
        file.setCheckedOutBy(userName);
    }

    @Override
    public Long checkIn(DocumentDefinition definition, Long fileId, String comment) {
        WfFile file = storage.requiredFile(fileId);
        if (file.getCheckedOutBy() == null) {
            throw new IllegalStateException("File " + fileId + " is not checked out");
        }
        return storage.addVersion(file, definition, comment).getId();
    }

    @Override
    public WfFileVersion getVersionForFile(Long fileId) {
        return storage.requiredFile(fileId).getVersion();
    }

    @Override
    public InputStream getFileInputStream(Long fileId) {
        return new ByteArrayInputStream(storage.readData(fileId));
    }

    @Override
    public FileSaver getFileSaver() {
        return new FileSaver(storage, transactionManager);
    }

    @Override
    public void deleteFile(Long fileId) {
        storage.deleteAllVersions(storage.requiredFile(fileId));
    }

    @Override
    public void changeFileIndexes(Long fileId, java.util.Map<Long, Object> indexes) {
        WfDocument document = storage.toDocument(storage.requiredFile(fileId));
        storage.updateIndexValues(document.getDocumentClassId(), document.getId(), indexes);
    }
}
