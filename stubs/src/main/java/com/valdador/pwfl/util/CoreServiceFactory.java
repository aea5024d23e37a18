/* Stand-in for the workflow platform (see README): the platform's core services. */
package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentClassActionService;

public class CoreServiceFactory {

    public static DocumentClassActionService getDocumentClassActionService() {
        return SpringContext.getBean(DocumentClassActionService.class);
    }
}
