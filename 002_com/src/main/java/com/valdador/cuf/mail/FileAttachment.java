package com.valdador.cuf.mail;

/**
 * A file on disk sent with a mail under the given name.
 */
public class FileAttachment {

	private final String name;
	private final String path;

	public FileAttachment(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
