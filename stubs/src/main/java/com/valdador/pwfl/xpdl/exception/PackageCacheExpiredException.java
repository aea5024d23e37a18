/* Stand-in for the workflow platform (see README): a package held for a form preview is no longer there. */
package com.valdador.pwfl.xpdl.exception;

import java.util.UUID;

public class PackageCacheExpiredException extends Exception {

    private static final long serialVersionUID = 1L;

    public PackageCacheExpiredException(UUID uuid, String processDefId) {
        super("The package " + uuid + " of process definition " + processDefId + " has expired");
    }
}
