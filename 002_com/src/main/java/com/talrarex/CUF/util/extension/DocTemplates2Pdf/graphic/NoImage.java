/*
 * Maps a file extension to a bundled placeholder PNG on the classpath, for use when no preview can
 * be built. Matching ignores case, the first matching constant wins, and any unmatched extension
 * gets noImage.png.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum NoImage {

	PDF("PDF","noImagePDF.png"),
	DOC("DOC","noImageDOC.png"),
	DOCX("DOCX","noImageDOCX.png"),
	XLS("XLS","noImageXLS.png"),
	/**
	 * This constant matches the extension PPT, because lookups compare the first argument and not
	 * the constant name.
	 */
	PTT("PPT","noImagePTT.png");

	private final static String DIR_RES = "DocTemplates2Pdf/images/";
	private final static String DEFAULT_FILE = "noImage.png";
	private String fileExtension;
	private String fileName;

	NoImage(String fileExtension, String fileName){
		this.fileExtension=fileExtension;
		this.fileName=fileName;

	}

	public String getFileExtension() {
		return fileExtension;
	}

	public String getFileName() {
		return fileName;
	}

	public static InputStream getInputStream(String extension) {

		for(NoImage noImageFile:NoImage.values()) {
			if(noImageFile.getFileExtension().equalsIgnoreCase(extension)) {
				log.info("file noImage:\t"+noImageFile.fileName);
				// getResourceAsStream returns null if the image is missing from the classpath.
				return NoImage.class.getClassLoader().getResourceAsStream(DIR_RES+noImageFile.fileName);
			}
		}
		log.info("file noImage:\t"+DEFAULT_FILE);
		return NoImage.class.getClassLoader().getResourceAsStream(DIR_RES+DEFAULT_FILE);

	}
}
