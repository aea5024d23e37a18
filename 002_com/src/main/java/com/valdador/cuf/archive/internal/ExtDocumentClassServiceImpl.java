/*
 * Implements the extension's document-class service interface, which declares no methods.
 */
package com.valdador.cuf.archive.internal;

import com.valdador.cuf.archive.ExtDocumentClassService;

public class ExtDocumentClassServiceImpl implements ExtDocumentClassService {
}
