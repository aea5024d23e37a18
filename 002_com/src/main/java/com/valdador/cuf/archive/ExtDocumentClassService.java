package com.valdador.cuf.archive;

/**
 * The extension's document-class services.
 */
public interface ExtDocumentClassService {
}
