package com.valdador.cuf.security.level;

/**
 * Levels of a user's right to a document class.
 */
public enum DocumentClassRightLevel {
	READ_DOCUMENTS,
	ADD_DOCUMENTS,
	EDIT_DOCUMENTS,
	DELETE_DOCUMENTS
}
