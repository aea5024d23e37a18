/*
 * Static access points for three services: the document class service is built anew on each call,
 * while the XPDL and Word template services are looked up as beans from the Spring context.
 */
package com.valdador.cuf.util;

import com.valdador.cuf.archive.ExtDocumentClassService;
import com.valdador.cuf.archive.internal.ExtDocumentClassServiceImpl;
import com.valdador.cuf.template.WordTemplateService;
import com.valdador.cuf.xpdl.XPDLService;
import com.valdador.pwfl.util.SpringContext;

public class CufServiceFactory {
	public static ExtDocumentClassService getDocumentClassService(){
		return new ExtDocumentClassServiceImpl();
	}
	public static XPDLService getXPDLService(){
		return SpringContext.getBean(XPDLService.class);
	}
	public static WordTemplateService getWordTemplateService(){
		return SpringContext.getBean(WordTemplateService.class);
	}
	
}
