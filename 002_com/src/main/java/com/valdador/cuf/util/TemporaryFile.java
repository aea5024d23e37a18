package com.valdador.cuf.util;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files for generated documents, in java.io.tmpdir. The caller deletes them.
 */
public class TemporaryFile {

	/**
	 * A new empty file with a unique name.
	 */
	public static File create() throws IOException {
		return File.createTempFile("cuf", ".tmp");
	}

	/**
	 * A new empty file with a unique name made of the prefix and the suffix.
	 */
	public static File create(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix.length() < 3 ? prefix + "cuf" : prefix, suffix);
	}
}
