/* Stand-in for the workflow platform (see README): the platform services, taken from the Spring context. */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessService;

public class ServiceFactory {

    public static UserSettingsService getUserSettingsService() {
        return SpringContext.getBean(UserSettingsService.class);
    }

    public static UserService getUserService() {
        return SpringContext.getBean(UserService.class);
    }

    public static StructureService getStructureService() {
        return SpringContext.getBean(StructureService.class);
    }

    public static RoleService getRoleService() {
        return SpringContext.getBean(RoleService.class);
    }

    public static ProcessService getProcessService() {
        return SpringContext.getBean(ProcessService.class);
    }

    public static ActivityService getActivityService() {
        return SpringContext.getBean(ActivityService.class);
    }

    public static CommentService getCommentService() {
        return SpringContext.getBean(CommentService.class);
    }

    public static SequenceService getSequenceService() {
        return SpringContext.getBean(SequenceService.class);
    }

    public static com.valdador.pwfl.archive.DocumentTemplateService getDocumentTemplateService() {
        return SpringContext.getBean(com.valdador.pwfl.archive.DocumentTemplateService.class);
    }

    public static DocumentClassService getDocumentClassService() {
        return SpringContext.getBean(DocumentClassService.class);
    }

    public static DocumentService getDocumentService() {
        return SpringContext.getBean(DocumentService.class);
    }

    public static FileService getFileService() {
        return SpringContext.getBean(FileService.class);
    }

    public static com.valdador.pwfl.archive.ArchiveStorageService getArchiveStorageService() {
        return SpringContext.getBean(com.valdador.pwfl.archive.ArchiveStorageService.class);
    }

    public static DocumentClassActionService getDocumentClassActionService() {
        return SpringContext.getBean(DocumentClassActionService.class);
    }
}
