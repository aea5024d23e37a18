/*
 * Web endpoints under cuf/document for archived files: changing a file's description, deleting a
 * batch of files and uploading multipart files. Description changes go through DocumentHelper,
 * while deletion and upload go through FileService. Upload turns each file into a
 * DocumentDefinition built from the form and answers with the saved records as JSON text.
 */
package com.valdador.cuf.web.controller.archive;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.cuf.archive.DocumentHelper;
import com.valdador.cuf.web.dto.archive.DocumentUploadForm;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.web.util.JsonMessage;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("cuf/document")
public class DocumentController {

    private static final Logger log = LoggerFactory.getLogger(DocumentController.class);
    @Autowired
    private DocumentHelper helper;
    @Autowired
    private FileService fileService;

    @RequestMapping(value = "description/change", method = RequestMethod.POST)
    @ResponseBody
    public JsonMessage changeDescription(@RequestParam Long fileId, @RequestParam String description) {
        log.debug("Changing file description: fileId=[{}] description=[{}]", fileId, description);
        helper.changeDescription(fileId, description);
        return new JsonMessage();
    }

    @RequestMapping(value = "delete", method = RequestMethod.POST)
    @ResponseBody
    public JsonMessage deleteDocuments(@RequestParam List<Long> fileIds) {
        log.debug("Deleting documents: fileIds=[{}]", fileIds);
        // Files are deleted one at a time; if one deletion throws, the remaining ids are not
        // attempted.
        for (Long id : fileIds) {
            fileService.deleteFile(id);
        }
        return new JsonMessage();
    }

    @RequestMapping(value = "upload", method = RequestMethod.POST, produces = "text/html")
    @ResponseBody
    public String uploadDocument(DocumentUploadForm uploadForm) throws IOException {
        // The user name is read once and recorded on every file in this upload.
        String userName = SessionUtils.getLoggedUserName();

        List<WfFile> wfFiles = new ArrayList<>();

        // Every file shares the form's document class, description, process, activity, indexes and
        // version flag; only the file name and content differ per file.
        for (MultipartFile file : uploadForm.getFiles()) {
            InputStream is = file.getInputStream();
            // A fresh saver is obtained for each file.
            FileSaver fs = fileService.getFileSaver();
            DocumentDefinition fd = new DocumentDefinition();
            fd.setDocumentClassId(uploadForm.getDocumentClassId());
            fd.setFileName(file.getOriginalFilename());
            fd.setDescription(uploadForm.getDescription());
            fd.setUserName(userName);
            fd.setInputStream(is);
            fd.setProcessId(uploadForm.getProcessId());
            fd.setActivityId(uploadForm.getActivityId());
            fd.setIndexes(uploadForm.getIndexes());
            fd.setSaveAsNewVersion(uploadForm.isSaveAsNewVersion());
            WfFile wfFile = fs.addFile(fd);
            // Version and document class are cleared, so the JSON reply shows them as null.
            wfFile.setVersion(null);
            wfFile.setDocumentClass(null);
            wfFiles.add(wfFile);
        }
        // A new ObjectMapper with default settings builds the reply, rather than any mapper
        // configured elsewhere, and the JSON is returned as the text/html body.
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(wfFiles);
    }

}
