package com.valdador.cuf.util;

import com.valdador.cuf.archive.ProcessDocumentHelper;
import com.valdador.pwfl.util.SpringContext;

/**
 * Static access to the extension's helper beans.
 */
public class CUFFactory {

	public static ProcessDocumentHelper getProcessDocumentHelper() {
		return SpringContext.getBean(ProcessDocumentHelper.class);
	}
}
