/*
 * Declares four fixed options for choosing a PDF conversion route; it holds no data or behaviour.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

public enum PdfConvertSolution {
	STANDARD,
	OFFICE,
	ONEDRIVE,
	GOOGLEDOCS;

}
