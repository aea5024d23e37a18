/* Stand-in for the workflow platform (see README): the platform's core services. */
package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentProtectionService;

public class CoreServiceFactory {

    public static DocumentProtectionService getDocumentProtectionService() {
        return SpringContext.getBean(DocumentProtectionService.class);
    }

    public static DocumentClassActionService getDocumentClassActionService() {
        return SpringContext.getBean(DocumentClassActionService.class);
    }
}
