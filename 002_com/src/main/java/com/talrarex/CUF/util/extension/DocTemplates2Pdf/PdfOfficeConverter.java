/*
 * Holds one documents4j LocalConverter that the whole class shares and builds only when first
 * needed. Its working folder is a documents4j directory under the plusworkflow.home system
 * property, and that folder is emptied or created each time a converter is built.
 * forceReloadConverter kills the current converter, discards it and builds a new one through
 * getConverter, so the folder is cleared again.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

import com.documents4j.api.IConverter;
import com.documents4j.job.LocalConverter;

import java.io.File;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

@Slf4j
public final class PdfOfficeConverter {

	private static IConverter converter;

	/**
	 * Builds one shared documents4j converter on first use and reuses it; access is synchronized, so
	 * only one converter is built.
	 */
	public static synchronized IConverter getConverter() {
		if (converter == null) {

			converter = LocalConverter.builder()
					.baseFolder(getBaseFolder())
					.build();
		}
		return converter;
	}

	public static IConverter forceReloadConverter() {
		converter.kill();
		converter = null;
		return getConverter();
	}

	private static File getBaseFolder() {

		// If the property is unset, string concatenation makes the path start with the text
		// "null".
		String baseFolderPath = System.getProperty("plusworkflow.home") + "/documents4j";
		File directory = new File(baseFolderPath);
		if (directory.exists()) {
			try {
				// Leftover files are cleared before the converter starts; a failure is only
				// logged, so the converter is still built.
				FileUtils.cleanDirectory(directory);
			} catch (IOException e) {
				log.warn("Cannot delete documents4j files from directory " + baseFolderPath, e);
			}
		} else {
			directory.mkdirs();
		}
		return directory;
	}
}
