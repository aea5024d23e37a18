/*
 * Workflow tool that fills a named .docx template for one process activity and writes the result
 * to a temporary file, as PDF or DOCX depending on the pdf flag. The file is then passed to
 * WordTemplateUtil, which archives it in the given document class and, per the flags, attaches it
 * to the process or saves it as a new version. The temporary file is deleted in a finally block
 * whether generation and archiving succeed or throw.
 */
package com.valdador.cuf.automatictask.template;

import com.talrarex.util.form.tool.StandardTool;
import com.talrarex.util.form.tool.StandardTool.Type;
import com.talrarex.util.form.tool.StandardToolParameter;
import com.talrarex.util.form.tool.StandardToolParameter.Mode;
import com.valdador.cuf.template.WordTemplateService;
import com.valdador.cuf.template.WordTemplateService.OutputFormat;
import com.valdador.cuf.util.CufServiceFactory;
import com.valdador.cuf.util.TemporaryFile;
import com.valdador.cuf.util.template.WordTemplateUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

@StandardTool(id="word_template_task", name="Generowanie metryczki z szablonu",
category="Dokumenty", description="Zadanie służy do generowania metryczki z szablonu .docx",
icon="img/tool.png", type = Type.JAVA_APPLICATION)
public class WordTemplateTask {
	
	/**
	 * Obtained once when the class loads and shared by every execute call.
	 */
	private static WordTemplateService wordTemplateService = CufServiceFactory.getWordTemplateService();
	
	public static void execute( 
			@StandardToolParameter(id="processId", description="Identyfikator procesu", mode=Mode.IN) AppParameter processId,
			@StandardToolParameter(id="activityId", description="Identyfikator zadania", mode=Mode.IN) AppParameter activityId,
			@StandardToolParameter(id="documentClass", description="Nazwa klasy dokumentów, do ktorej ma zostac dodany dokument", mode=Mode.IN) AppParameter docClassName,
			@StandardToolParameter(id="template", description="Nazwa szablonu dla generowanej metryczki", mode=Mode.IN) AppParameter templateName,
			@StandardToolParameter(id="pdf", description="Określa czy dokumkent ma zostać zapisany z rozszerzeniem .PDF", mode=Mode.IN) AppParameter pdf,
			@StandardToolParameter(id="addToProces", description="Określa czy dodawać dokument do procesu", mode=Mode.IN) AppParameter addToProcess,
			@StandardToolParameter(id="saveAsNewVersion", description="Określa czy nadpisać plik jako nowa wersja", mode=Mode.IN) AppParameter newVersion) throws Exception 
	{
		// Each parameter's the_value is cast to String, so a value of another type throws
		// ClassCastException before any file is created.
		String template = (String)templateName.the_value;
		String process = (String)processId.the_value;
		String activity = (String)activityId.the_value;
		String docClass = (String)docClassName.the_value;
		// Boolean.valueOf gives true only for "true" in any letter case; null or any other text
		// gives false.
		boolean saveAsPDF = asBoolean(pdf);
		boolean attachToProces = asBoolean(addToProcess);
		boolean saveAsNewVersion = asBoolean(newVersion);
		
		OutputFormat format = saveAsPDF ? OutputFormat.PDF : OutputFormat.DOCX;
		// The prefix joins template and process id, so template "m1" and process "42" give
		// "m1_42_"; the suffix is a dot plus the lowercased format name.
		File output = TemporaryFile.create(template + "_" + process + "_", "." + format.toString().toLowerCase());
		try {
			// The document must be fully written into output before the archiving call reads it.
			wordTemplateService.generateForActivity(output, template, process, activity, format);
			WordTemplateUtil.archiveAndAttachToProcess(output, process, activity, docClass
					, template, format, attachToProces, saveAsNewVersion);
		} finally {
			// deleteQuietly swallows deletion errors, so they cannot hide an exception thrown in
			// the try block.
			FileUtils.deleteQuietly(output);
		}
	}
		
	private static boolean asBoolean(AppParameter param) {
		return Boolean.valueOf((String)param.the_value);
	}

}
