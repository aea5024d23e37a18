/*
 * Pairs an uploaded file's name with the stream of its content; both are fixed at construction,
 * and the same stream is handed back unread.
 */
package com.talrarex.CUF.util.extension;

import java.io.InputStream;

/**
 * Plik przeslany w zadaniu multipart.
 */
public class ServletFile {

	private final String fileName;
	private final InputStream inputStream;

	public ServletFile(String fileName, InputStream inputStream) {
		this.fileName = fileName;
		this.inputStream = inputStream;
	}

	public String getFileName() {
		return fileName;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
