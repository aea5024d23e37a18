/*
 * Finishes a workflow step of the PZ module in one request. It resolves a module configuration by
 * path, parses the grid rows posted as JSON, and applies the configured actions inside a single
 * workflow engine transaction. The steps run in a fixed order: an optional custom save class,
 * document index updates, process and activity variable updates, attaching and detaching
 * documents, and regenerating a summary document from a template, so each later step sees the rows
 * as the custom class left them. All request state lives in locals of doPost, and the two private
 * helpers only convert values and drop empty rows. Any exception rolls the transaction back, and
 * the client always gets a JSON object with success and message.
 */
package com.talrarex.servlet.extension.PZ;

import com.talrarex.PZ.util.Configuration;
import com.talrarex.PZ.util.FileConfig;
import com.talrarex.PZ.util.FileConfigHolder;
import com.talrarex.PZ.util.MathFunctions;
import com.talrarex.PZ.util.PZTools;
import com.talrarex.PZ.util.SharkPZFunctions;
import com.talrarex.PZ.util.exception.PZException;
import com.talrarex.PZ.util.objects.CustomSaveResult;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.Tools;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.json.JSONObject;

/**
 * Holds no per-request fields, only the static logger, so one instance can serve concurrent
 * requests; all work happens inside doPost.
 */
public class Save extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(Save.class);

	public Save() 
	{
		super();
	}

	public void destroy() 
	{
		super.destroy(); 
	}

	/**
	 * GET is routed to doPost, so both methods accept the same parameters and produce the same
	 * JSON answer.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException 
	{
		doPost(request, response);
	}

	/**
	 * Reads the request parameters configFilePath, processId, activityId, attachedText and
	 * initDocIds. Every path ends in the finally block, which releases the transaction and writes
	 * a body with "success" and "message"; failures are reported in that body, not through the
	 * HTTP status.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException 
	{
		log.trace("************************* Save Servlet ****************************");
		PrintWriter writer = null;
		JSONObject answer = null;
		GsonCustomUtils gsonCustomUtils = new GsonCustomUtils();
		boolean bSuccess = false;
		String answerMessage = "";
		FileConfig fileConfig = null;
		Configuration conf = null;
		List<Map<String, String>> attachedData = null;
		Map<String, String> location = null;
		List<Map<String, String>> saveIndexesAction = null;
		List<Map<String, String>> saveVariablesAction = null;
		List<Map<String, String>> createSummaryAction = null;
		// Stays null until the configuration has been found, so the catch and finally blocks test
		// it before emptying caches, rolling back, unlocking or releasing.
		SharkTransaction st = null;
		Map<String, Object> processContextMap = null;
		Map<String, Object> activityContextMap = null;
		// One database helper per request, used for index lookups in the index step and for the
		// template lookup in the summary step.
		DBManagement dbm = new DBManagement();
		PlusClassLoader plusClassLoader = null;
		Object[] oMethodArgs = null;
		Class<?>[] cMethodArgs = null;
		
		try
		{
			// A path that fails validation or has no registered configuration ends with a
			// PZException, whose text becomes the answer message; no transaction exists yet at
			// that point.
			String configFilePath = PZTools.validatetConfigFilePath(request.getParameter("configFilePath"));
			fileConfig = FileConfigHolder.getInstance().get(configFilePath);
			if (fileConfig == null)
				throw new PZException("Brak pliku konfiguracyjnego modułu PZ.");
			
			conf = fileConfig.getPzConfig().getConfiguration();
			// Created only after the configuration is known; every later read and write goes
			// through this one transaction and becomes durable only at the commit near the end of
			// the try block.
			st = Shark.getInstance().createTransaction();
			String processId = request.getParameter("processId");
			String activityId = request.getParameter("activityId");
			String attachedText = request.getParameter("attachedText");
			// Comma-separated ids of documents that were linked when the page opened; in the index
			// step any of these ids no longer among the posted rows is treated as detached.
			String initDocIds = request.getParameter("initDocIds");
			
			// Each posted row becomes a map of field name to string value. Empty maps are dropped
			// before rounding, so counts, averages and sequence numbers below are based only on
			// non-empty rows.
			attachedData = gsonCustomUtils.getMapDataForExtJsonStore(attachedText);
			attachedData = filterEmptyRecords(attachedData);
			attachedData = PZTools.stringRounder(conf, attachedData);
			
			String saveClass = conf.getSaveClass();
			
			// When a save class is configured, its method save(SharkTransaction, String, String,
			// Configuration, List) is called reflectively with the current transaction, so its
			// writes commit or roll back together with the built-in steps. The two arrays must
			// keep the same order and length, since they are matched position by position to
			// select the method.
			if (StringUtils.isNotBlank(saveClass))
			{
				log.info("Niezalezna obsluga zapisywania");
				plusClassLoader = new PlusClassLoader();
				oMethodArgs = new Object[5];
				oMethodArgs[0] = st;
				oMethodArgs[1] = processId;
				oMethodArgs[2] = activityId;
				oMethodArgs[3] = conf;
				oMethodArgs[4] = attachedData;
				
				cMethodArgs = new Class[5];
				cMethodArgs[0] = SharkTransaction.class;
				cMethodArgs[1] = String.class;
				cMethodArgs[2] = String.class;
				cMethodArgs[3] = Configuration.class;
				cMethodArgs[4] = List.class;
				
				try
				{
					log.info("Wywolanie funkcji save z klasy " + saveClass);
					// A null result throws a plain Exception, which the handler below logs and
					// rethrows, so the client gets the generic error text. An unsuccessful result
					// becomes a PZException carrying the class's own message. If the class reports
					// changed rows, they replace attachedData for every later step.
					CustomSaveResult csr = (CustomSaveResult) plusClassLoader.executeClassMethod(saveClass, "save", oMethodArgs, cMethodArgs);
					if (csr == null)
						throw new Exception();
					
					if (!csr.isSuccess())
						throw new PZException(csr.getErrorMessage());
					
					if (csr.isAttachedDataChanged())
						attachedData = csr.getAttachedData();
				}
				catch (PZException pze)
				{
					// PZException passes through unchanged so its message reaches the client; any
					// other failure is logged as a class or method definition problem and rethrown
					// to the Throwable handler.
					throw pze;
				}
				catch (Exception e)
				{
					log.warn("Blad w definicji klasy " + saveClass + ", metody lub brak definicji dla funkcji save");
					throw e;
				}
			}
			
			//Pobranie odpowienich operacji z pliku konfiguracyjnego
			saveIndexesAction = conf.getSaveIndexesAction();
			// size() is called on these action lists without a null check, so the configuration
			// must supply them even when they are empty.
			saveVariablesAction = conf.getSaveVariablesAction();
			createSummaryAction = conf.getCreateSummaryAction();
			location = conf.getLocation();
			
			
			// Only a location of type "docclass" enables the index step and the attach/detach
			// step; the location's "name" then names the document class.
			String locationType = location.get("type");
			
			//Jesli jest wybrana opcja docclass, to nalezy obsluzyc indeksy z akcji
			if (locationType.equalsIgnoreCase("docclass") && saveIndexesAction.size() > 0)
			{
				log.info("Operacje na indeksach dokumentow");
				
				// Index values may come from activity variables, so both ids are required before
				// the activity context can be loaded.
				if (StringUtils.isBlank(processId) || StringUtils.isBlank(activityId))
					throw new PZException("Brak niezbędnych danych do uzupełnienia wartości indeksów.");
				
				activityContextMap = SharkPZFunctions.getActivityContextMap(st, processId, activityId);
				
				//Dokumenty, które mają nie być podłączone do procesu
				List<String> helpList = Arrays.asList(initDocIds.split(","));
				// Copied into an ArrayList because the list from Arrays.asList is fixed-size and
				// remove() on it would throw UnsupportedOperationException. An empty initDocIds
				// splits into one empty string, which the detach loop skips as blank.
				List<String> detachIdsList = new ArrayList<String>(helpList);
				
				//Nazwa klasy dokumnetow, do ktorej nalezy dodać PZtki
				String docClassName = location.get("name");
				DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);
				// docClassId is the scope in which each target index name ("to") is looked up
				// below.
				DocumentClass documentClass = documentClassService.getDocumentClass(docClassName);
				FileService fileService = ServiceFactory.getFileService();
				String docClassId = documentClass.getId().toString();
				boolean bAnyIndexAdded = false;
				
				//Indeksy dla dokumentow dolaczanych
				if (attachedData != null && attachedData.size() > 0)
				{
					//Przejscie i oddzielenie dodawanych dokumentów (odzielenie ID dokumentów, które sa przypiete do procesu)
					for (Map<String, String> oneData : attachedData)
					{
						// Removing the row's id here leaves in detachIdsList only documents that
						// were linked at page load but are no longer posted; List.remove(Object)
						// drops one occurrence per call.
						String fileId = oneData.get("fileId");
						Map<Long, Object> indexes = new HashMap<Long, Object>();
						
						//Usuniecie z listy tego dokumnetu, poniewaz nie bedzie on odpinany od procesu.
						if (detachIdsList.contains(fileId))
							detachIdsList.remove(fileId);
						
						//Uzupelnianie o wartosc nowo podlaczonego dokumentu
						for (Map<String, String> oneVariable : saveIndexesAction)
						{
							String value = "";
							
							// Each action has a type ("attach" or "detach"), an operation, a from
							// value (row field, literal or variable name, depending on the
							// operation) and a to value (index name). This pass handles only
							// "attach" actions. Aggregates are computed over all rows, so every
							// attached document gets the same aggregate value. "amount" stores the
							// row count, "variable" reads an activity variable that must hold a
							// String, and unknown operations skip the action.
							String type = oneVariable.get("type");
							String operation = oneVariable.get("operation");
							String from = oneVariable.get("from");
							String to = oneVariable.get("to");
							
							//Operacja wylacznie na dokumentach dodawanych
							if (StringUtils.isBlank(type) || !type.equalsIgnoreCase("attach"))
								continue;
							
							//Pobranie nowej wartosci
							if (operation.equalsIgnoreCase("value"))
								value = oneData.get(from);
							else if (operation.equalsIgnoreCase("fixed"))
								value = from;
							else if (operation.equalsIgnoreCase("sumint"))
							{
								// Blank fields count as 0.0 in sums. Example: values "2", "" and
								// "3.5" give 5.5; sumfloat stores "5.5", while sumint stores the
								// result of MathFunctions.round with zero decimals.
								Double res = new Double(0.0);
								
								for (Map<String, String> oneSumIntData : attachedData)
								{
									String val = oneSumIntData.get(from);
									if (StringUtils.isBlank(val))
										val = "0.0";
									
									res = MathFunctions.add(res, Double.valueOf(val));
								}
								
								value = MathFunctions.round(res.toString(),0);
							}
							else if (operation.equalsIgnoreCase("sumfloat"))
							{
								Double res = new Double(0.0);
								
								for (Map<String, String> oneSumFloatData : attachedData)
								{
									String val = oneSumFloatData.get(from);
									if (StringUtils.isBlank(val))
										val = "0.0";
									
									res = MathFunctions.add(res, Double.valueOf(val));
								}
								
								value = res.toString();
							}
							else if (operation.equalsIgnoreCase("multiplyint"))
							{
								// Blank fields count as 1.0 so they leave the product unchanged:
								// "2", "" and "3" give 6.0.
								Double res = new Double(1.0);
								
								for (Map<String, String> oneMultiplyIntData : attachedData)
								{
									String val = oneMultiplyIntData.get(from);
									if (StringUtils.isBlank(val))
										val = "1.0";
									
									res = MathFunctions.multiply(res, Double.valueOf(val));
								}
								value = MathFunctions.round(res.toString(),0);
							}
							else if (operation.equalsIgnoreCase("multiplyfloat"))
							{
								Double res = new Double(1.0);
								
								for (Map<String, String> oneMultiplyFloatData : attachedData)
								{
									String val = oneMultiplyFloatData.get(from);
									if (StringUtils.isBlank(val))
										val = "1.0";
									
									res = MathFunctions.multiply(res, Double.valueOf(val));
								}
								
								value = res.toString();
							}
							else if (operation.equalsIgnoreCase("avg"))
							{
								// Blank fields add 0.0 but still count in the divisor: "4" and ""
								// give 4.0 / 2 = 2.0.
								Double res = new Double(0.0);
								
								for (Map<String, String> oneAvgData : attachedData)
								{
									String val = oneAvgData.get(from);
									if (StringUtils.isBlank(val))
										val = "0.0";
									
									res = MathFunctions.add(res, Double.valueOf(val));
								}
								res = MathFunctions.divide(res, new Double(attachedData.size()));
								value = res.toString();
							}
							else if (operation.equalsIgnoreCase("amount"))
								value = String.valueOf(attachedData.size());
							else if (operation.equalsIgnoreCase("variable"))
								value = (String) activityContextMap.get(from);
							else
								continue;
							
							// The index is looked up once per action and per row, and its declared
							// type decides how the string value is converted before it is stored.
							IndexTable indexTable = dbm.getIndexByNameInDocClass(docClassId, to);
							Long indexId = indexTable.getId();
							String indexType = indexTable.getIndexType();
							// Blank becomes 0. Any other value must be a plain integer string,
							// since new Long("5.5") throws NumberFormatException and the whole
							// save rolls back.
							if (indexType.equalsIgnoreCase("integer"))
							{
								Long LValue = null;
								if (StringUtils.isBlank(value))
									LValue = new Long(0);
								else
									LValue = new Long(value);
								bAnyIndexAdded = true;
								indexes.put(indexId, LValue);
							}
							else if (indexType.equalsIgnoreCase("float"))
							{
								// Blank becomes 0. Otherwise backslashes and spaces are removed
								// and commas become dots, so "1 234,50" is stored as 1234.5.
								Float FValue = null;
								if (StringUtils.isBlank(value))
									FValue = new Float(0);
								else
								{
									value = value.replaceAll("[\\\\]", "");
									value = value.replaceAll("[,]", ".");
									value = value.replaceAll("[ ]", "");
									FValue = new Float(value);
								}
								bAnyIndexAdded = true;
								indexes.put(indexId, FValue);
							}
							else if (indexType.equalsIgnoreCase("date"))
							{
								// Blank or unparseable input becomes new Date(0), the epoch.
								// Backslashes, hyphens and dots are turned into slashes first, so
								// the deprecated Date.parse sees slash-separated parts.
								Date DValue = null;
								if (StringUtils.isBlank(value))
									DValue = new Date(0);
								else
								{
									try
									{
										value = value.replaceAll("[\\\\]", "/");
										value = value.replaceAll("[-]", "/");
										value = value.replaceAll("[.]", "/");
										long time = Date.parse(value);
										DValue = new Date(time);
									}
									catch (Exception ex)
									{
										DValue = new Date(0);
									}
								}
								bAnyIndexAdded = true;
								indexes.put(indexId, DValue);
							}
							else
							{
								// Any other index type stores the text as it is, with null mapped
								// to the empty string.
								if (value == null)
									value = "";
								bAnyIndexAdded = true;
								indexes.put(indexId, value);
							}
						}
						
						//Zaktualizownie indeksów dla dolaczonego dokumentu
						if (bAnyIndexAdded)
							fileService.changeFileIndexes(Long.valueOf(fileId), indexes);
					}
				}
				//Indeksy dla dokumentow odlaczanych
				bAnyIndexAdded = false;
				// Detach pass: only actions of type "detach" with operation "fixed" or "variable"
				// apply here, because removed documents have no row values to aggregate.
				for (String fileId : detachIdsList)
				{
					// Blank ids come from an empty initDocIds or from stray commas in it.
					if (StringUtils.isBlank(fileId))
						continue;
					
					Map<Long, Object> indexes = new HashMap<Long, Object>();
					for (Map<String, String> oneVariable : saveIndexesAction)
					{
						String value = "";
						
						String type = oneVariable.get("type");
						String operation = oneVariable.get("operation");
						String from = oneVariable.get("from");
						String to = oneVariable.get("to");
						
						//Operacja wylacznie na dokumentach, które zostana odczepione
						if (StringUtils.isBlank(type) || !type.equalsIgnoreCase("detach"))
							continue;
						
						//Pobieranie nowej wartosci
						if (operation == null)
							continue;
						else if (operation.equalsIgnoreCase("fixed"))
							value = from;
						else if (operation.equalsIgnoreCase("variable"))
							value = (String) activityContextMap.get(from);
						else
							continue;
						
						// The conversion rules match the attach pass: blank becomes 0 or the
						// epoch, float text is cleaned before parsing, and other index types store
						// the raw text.
						IndexTable indexTable = dbm.getIndexByNameInDocClass(docClassId, to);
						Long indexId = indexTable.getId();
						String indexType = indexTable.getIndexType();
						if (indexType.equalsIgnoreCase("integer"))
						{
							Long LValue = null;
							if (StringUtils.isBlank(value))
								LValue = new Long(0);
							else
								LValue = new Long(value);
							bAnyIndexAdded = true;
							indexes.put(indexId, LValue);
						}
						else if (indexType.equalsIgnoreCase("float"))
						{
							Float FValue = null;
							if (StringUtils.isBlank(value))
								FValue = new Float(0);
							else
							{
								value = value.replaceAll("[\\\\]", "");
								value = value.replaceAll("[,]", ".");
								value = value.replaceAll("[ ]", "");
								FValue = new Float(value);
							}
							bAnyIndexAdded = true;
							indexes.put(indexId, FValue);
						}
						else if (indexType.equalsIgnoreCase("date"))
						{
							Date DValue = null;
							if (StringUtils.isBlank(value))
								DValue = new Date(0);
							else
							{
								try
								{
									value = value.replaceAll("[\\\\]", "/");
									value = value.replaceAll("[-]", "/");
									value = value.replaceAll("[.]", "/");
									long time = Date.parse(value);
									DValue = new Date(time);
								}
								catch (Exception ex)
								{
									DValue = new Date(0);
								}
							}
							bAnyIndexAdded = true;
							indexes.put(indexId, DValue);
						}
						else
						{
							if (value == null)
								value = "";
							bAnyIndexAdded = true;
							indexes.put(indexId, value);
						}
					}
					//Aktualizowanie odczepionych dokumentów
					if (bAnyIndexAdded)
						fileService.changeFileIndexes(Long.valueOf(fileId), indexes);
				}
				log.info("Wykonano operacje na indeksach dokumentow");
			}
			
			//Jesli istnieja akcje dla uzupelnienia zmiennych procesu
			if (saveVariablesAction.size() > 0)
			{
				// Both contexts are read fresh, so each action's result can be written to the
				// process variable and the activity variable that share the same id.
				log.info("Operacje na zmiennych procesu");
				
				if (StringUtils.isBlank(processId) || StringUtils.isBlank(activityId))
					throw new PZException("Brak niezbędnych danych do zapisania zmiennych procesu.");
				
				processContextMap = SharkPZFunctions.getProcessContextMap(st, processId);
				activityContextMap = SharkPZFunctions.getActivityContextMap(st, processId, activityId);
				
				//Dla zmiennych tablicowych wartosci oddzielane sa znakiem ;
				for (Map<String, String> oneVariable : saveVariablesAction)
				{
					String type = oneVariable.get("type");
					String operation = oneVariable.get("operation");
					String from = oneVariable.get("from");
					String to = oneVariable.get("to");
					String value = "";
					
					// attachedData can only be null here if a custom save class returned null
					// rows; with an empty list the joining loops add nothing and "amount" gives
					// zero.
					if (attachedData == null)
						attachedData = new ArrayList<Map<String, String>>();
					
					//Jesli jest to zmienna tablicowa
					if (type.equalsIgnoreCase("DT"))
					{
						// DT values are ';'-joined with one entry per row, and aggregates are
						// repeated once per row. Example: three rows summing to 5.5 under sumfloat
						// give "5.5;5.5;5.5". With the value operation a missing field appears as
						// the text "null", because string concatenation renders null that way.
						if (operation.equalsIgnoreCase("value"))
						{
							for (Map<String, String> oneData : attachedData)
								value += oneData.get(from) + ";";
							
							if (value.endsWith(";"))
								value = value.substring(0, value.length()-1);
						}
						else if (operation.equalsIgnoreCase("fixed"))
						{
							// The literal in from is repeated once per row: "X" with two rows
							// gives "X;X".
							for (int i = 0; i < attachedData.size(); i++)
								value += from + ";";
							
							if (value.endsWith(";"))
								value = value.substring(0, value.length()-1);
						}
						else if (operation.equalsIgnoreCase("sumint"))
						{
							Double res = new Double(0.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "0.0";
								
								res = MathFunctions.add(res, Double.valueOf(tempValue));
							}
							
							String sRes = MathFunctions.round(res.toString(),0);
							for (int i = 0; i < attachedData.size(); i++)
								value += sRes + ";";
							
							if (value.endsWith(";"))
								value = value.substring(0, value.length()-1);
						}
						else if (operation.equalsIgnoreCase("sumfloat"))
						{
							Double res = new Double(0.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "0.0";
								
								res = MathFunctions.add(res, Double.valueOf(tempValue));
							}
							
							String sRes = res.toString();
							for (int i = 0; i < attachedData.size(); i++)
								value += sRes + ";";
							
							if (value.endsWith(";"))
								value = value.substring(0, value.length()-1);
						}
						else if (operation.equalsIgnoreCase("multiplyint"))
						{
							Double res = new Double(1.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "1.0";
								
								res = MathFunctions.multiply(res, Double.valueOf(tempValue));
							}
							
							String sRes = MathFunctions.round(res.toString(),0);
							for (int i = 0; i < attachedData.size(); i++)
								value += sRes + ";";
							
							if (value.endsWith(";"))
								value = value.substring(0, value.length()-1);
						}
						else if (operation.equalsIgnoreCase("multiplyfloat"))
						{
							Double res = new Double(1.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "1.0";
								
								res = MathFunctions.multiply(res, Double.valueOf(tempValue));
							}
							
							String sRes = res.toString();
							for (int i = 0; i < attachedData.size(); i++)
								value += sRes + ";";
							
							if (value.endsWith(";"))
								value = value.substring(0, value.length()-1);
						}
						else if (operation.equalsIgnoreCase("avg"))
						{
							Double res = new Double(0.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "0.0";
								
								res = MathFunctions.add(res, Double.valueOf(tempValue));
							}
							res = MathFunctions.divide(res, new Double(attachedData.size()));
							String sRes = res.toString();
							
							for (int i = 0; i < attachedData.size(); i++)
								value += sRes + ";";
							
							if (value.endsWith(";"))
								value = value.substring(0, value.length()-1);
						}
						else if (operation.equalsIgnoreCase("amount"))
						{
							// Three rows give "3;3;3". With no rows the joining loop adds nothing
							// and value stays empty.
							String sRes = String.valueOf(attachedData.size());
							
							for (int i = 0; i < attachedData.size(); i++)
								value += sRes + ";";
							
							if (value.endsWith(";"))
								value = value.substring(0, value.length()-1);
						}
						else
							continue;
					} //koniec dt
					//Jesli jest to formularz
					else if (type.equalsIgnoreCase("FORM"))
					{
						// FORM variables hold one scalar value. Only the value operation joins
						// rows, and it uses ',' rather than ';': fields "a" and "b" give "a,b".
						if (operation.equalsIgnoreCase("fixed"))
							value = from;
						else if (operation.equalsIgnoreCase("value"))
						{
							value = "";
							
							for (Map<String, String> oneData : attachedData)
								value += oneData.get(from) + ",";
							
							if (value.endsWith(","))
								value = value.substring(0, value.length()-1);
						}
						else if (operation.equalsIgnoreCase("sumint"))
						{
							Double res = new Double(0.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "0.0";
								
								res = MathFunctions.add(res, Double.valueOf(tempValue));
							}
							value = MathFunctions.round(res.toString(),0);
						}
						else if (operation.equalsIgnoreCase("sumfloat"))
						{
							Double res = new Double(0.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "0.0";
								
								res = MathFunctions.add(res, Double.valueOf(tempValue));
							}
							value = res.toString();
						}
						else if (operation.equalsIgnoreCase("multiplyint"))
						{
							Double res = new Double(1.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "1.0";
								
								res = MathFunctions.multiply(res, Double.valueOf(tempValue));
							}
							value = MathFunctions.round(res.toString(),0);
						}
						else if (operation.equalsIgnoreCase("multiplyfloat"))
						{
							Double res = new Double(1.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "1.0";
								
								res = MathFunctions.multiply(res, Double.valueOf(tempValue));
							}
							value = res.toString();
						}
						else if (operation.equalsIgnoreCase("avg"))
						{
							Double res = new Double(0.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "0.0";
								
								res = MathFunctions.add(res, Double.valueOf(tempValue));
							}
							res = MathFunctions.divide(res, new Double(attachedData.size()));
							value = res.toString();
						}
						else if (operation.equalsIgnoreCase("amount"))
							value = String.valueOf(attachedData.size());
						else
							continue;
					}
					else
						continue;
					
					//Ustawienie rezultatów
					processContextMap = putContextValue(processContextMap, to, value);
					// putContextValue changes only variables already present in a map, so a
					// variable known only to the process, or only to the activity, is updated only
					// there; others are skipped with a warning.
					activityContextMap = putContextValue(activityContextMap, to, value);
				}
				
				// The activity context is written before the process context; a false result from
				// either raises a PZException and rolls everything back.
				boolean bResult = SharkPZFunctions.setActivityContextMap(st, processId, activityId, activityContextMap);
				if (!bResult)
					throw new PZException("Nie udało się zapisać zmiennych zadania.");
				
				bResult = SharkPZFunctions.setProcessContextMap(st, processId, processContextMap);
				if (!bResult)
					throw new PZException("Nie udało się zapisać zmiennych procesu.");
				log.info("Wykonano operacje na zmiennych procesu");
			}
			
			//Jesli jest wybrana opcja docclass, to nalezy podlaczyc/odlaczyc dokumenty do procesu
			if (locationType.equalsIgnoreCase("docclass") && conf.isAttachToProcessAction())
			{
				// Compares the documents currently linked to the process with the posted rows'
				// fileId values, then links or unlinks the difference.
				log.info("Operacja podlaczania dokumentow do procesu");
				
				// getSession(false) does not create a session, so this step needs an existing
				// session with a "username" attribute; that user is recorded for newly attached
				// documents.
				String userName = (String) request.getSession(false).getAttribute("username");
				DocumentService documentService = ServiceFactory.getDocumentService();
				// Here fileService is a FileFinder, used only to list the process's documents.
				FileFinder fileService = FinderFactory.getFileFinder();
				List<WfFile> files = fileService.getDocumentsFromProcess(processId);
				
				List<String> currentFileIds = new ArrayList<String>();
				List<String> newFileIds = new ArrayList<String>();
				
				if (files != null && files.size() > 0)
				{
					for (WfFile file : files)
					{
						currentFileIds.add(String.valueOf(file.getId()));
					}
				}
				if (attachedData != null && attachedData.size() > 0)
				{
					for (Map<String, String> oneData : attachedData)
					{
						newFileIds.add(oneData.get("fileId"));
					}
				}
				
				// newFileIds.remove returns true when the id was already posted, so after this
				// loop newFileIds holds only ids to attach. Example: current [1, 2] and posted [2,
				// 3] detach 1, keep 2 and attach 3.
				for (String fileId : currentFileIds)
				{
					if (!newFileIds.remove(fileId))
					{
						//Dokument do odlaczenia od procesu
						WfDocument document = documentService.getDocument(Long.valueOf(fileId));
						documentService.detachDocumentFromProcess(document, processId);
					}
				}
				
				if (newFileIds.size() > 0)
				{
					for (String fileId : newFileIds)
					{
						//Dokumnet do dolaczenia
						WfDocument document = documentService.getDocument(new Long(fileId));
						documentService.attachDocumentToProcess(document, userName, processId, activityId);
					}
				}
				
				log.info("Wykonano operacje podlaczania dokumentow do procesu");
			}
			
			//Generownanie zestawienia
			if (conf.isActivateSummary())
			{
				// Summary step: it validates the ids, the configured document class and the
				// template, deletes earlier summaries, then builds one data source from the rows.
				log.info("Generowanie zestawienia");
				if (StringUtils.isBlank(processId) || StringUtils.isBlank(activityId))
					throw new PZException("Brak niezbędnych danych do wygenerowania zestawienia PZ.");
				
				String summaryDocClassName = conf.getSummaryDocClassName();
				String summaryTemplateName = conf.getSummaryTemplateName();
				String summaryUserName = conf.getSummaryUserName();
				String summaryDescription = conf.getSummaryDescription();
				boolean summaryHorizontalOrientation = conf.isSummaryHorizontalOrientation();
				String summarySortOrder = conf.getSummarySortOrder();
				
				DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);
				DocumentClass documentClass = documentClassService.getDocumentClass(summaryDocClassName);
				// A missing class or template ends the request with a PZException naming it,
				// before anything is deleted.
				if (documentClass == null || documentClass.getId() == null)
					throw new PZException("Klasa dokumntów o nazwie "+ summaryDocClassName +", w której ma być umieszczone zestawienie nie istnieje w systemie.");
				
				DocumentTemplateTable documentTemplate = dbm.getDocumentTemplateByName(summaryTemplateName);
				if (documentTemplate == null || documentTemplate.getId() == null)
					throw new PZException("Szablon dokumntu o nazwie "+ summaryTemplateName +", na podstawie którego ma być wygenerowane zestawienie nie istnieje w systemie.");
				
				AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
				processContextMap = SharkPZFunctions.getProcessContextMap(st, processId);
				activityContextMap = SharkPZFunctions.getActivityContextMap(st, processId, activityId);
				
				
				//Usuniecie starych dokumentów zestawnia
				FileFinder fileService = FinderFactory.getFileFinder();
				// Old summary documents of the configured class are deleted before regeneration
				// even when there are no rows, so a save with no rows leaves the process without a
				// summary.
				List<WfFile> files = fileService.getDocumentsFromProcess(processId, "documentClass");
				
				if (CollectionUtils.isNotEmpty(files))
				{
					for (WfFile file : files) {
						DocumentClass fileDocumentClass = file.getDocumentClass();
						if (StringUtils.equals(fileDocumentClass.getName(), summaryDocClassName)) {
							DocumentService documentService = ServiceFactory.getDocumentService();
							WfDocument doc = documentService.getDocument(file.getId());
							documentService.deleteDocument(doc);
							// A failing archive delete action is only logged; the document is
							// already deleted and the loop goes on with the next file.
							try {
								DocumentClassActionService documentClassActionService = CoreServiceFactory.getDocumentClassActionService();
								documentClassActionService.executeArchiveActions(doc, DocumentEventTypes.DELETE_DOCUMENT_FROM_ARCHIVE);
							} catch (Exception e) {
								log.error("Błąd podczas wykonwyania akcji usunięcia dokumentu z archiwum");
							}
						}
					}
				}
				
				if (attachedData != null && attachedData.size() > 0)
				{
					// Sort keys are ';'-separated in the configuration and are passed to
					// PZTools.sortPZ before the columns below are built.
					if (StringUtils.isNotBlank(summarySortOrder))
					{
						log.info("Sortowanie PZ wzgledem " + summarySortOrder);
						PZTools.sortPZ(attachedData, summarySortOrder.split(";"));
					}
					
					//Ustalenie wlasciciela dokumentu
					if (StringUtils.isBlank(summaryUserName))
						summaryUserName = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
					else if (summaryUserName.equalsIgnoreCase("staskusername"))
						summaryUserName = adminMisc.getActivityResourceUsername(st, processId, activityId);
					else
					{
						// Owner resolution: a blank setting uses the engine property
						// SchedulerToolAgent.sharkUsername with double quotes removed, and the
						// literal "staskusername" uses the resource user of the current activity.
						// Any other setting is read as the name of a process variable, and the
						// same property is used when that variable is blank.
						summaryUserName = (String) processContextMap.get(summaryUserName);
						if (StringUtils.isBlank(summaryUserName))
							summaryUserName = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
					}
					
					// The template receives one data source named "pz" that holds scalar summary
					// values and ';'-joined columns, both keyed by the action's "to" name.
					Map<String, Map<String, Object>> dataSourcesMap = new HashMap<String, Map<String, Object>>();
					Map<String, Object> forDataSource = new HashMap<String, Object>();
					
					//Wyliczenie sum dla kontrolek z ktorych ustalona jest wspolna wartosc - zestawienie
					for (Map<String, String> oneVariable : createSummaryAction)
					{
						// "summary" actions compute scalars with plain Float arithmetic rather
						// than MathFunctions; blank fields count as 0.0 in sums and averages and
						// as 1.0 in products.
						String type = oneVariable.get("type");
						String operation = oneVariable.get("operation");
						String from = oneVariable.get("from");
						String to = oneVariable.get("to");
						String value = "";
						
						if (StringUtils.isBlank(type) || !type.equalsIgnoreCase("summary"))
							continue;
						
						if (operation.equalsIgnoreCase("fixed"))
							value = from;
						else if (operation.equalsIgnoreCase("sumint"))
						{
							Float res = new Float(0.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "0.0";
								
								res = res + Float.valueOf(tempValue);
							}
							// Math.round rounds halves up: "1.5" and "1" sum to 2.5, which is
							// stored as "3".
							int iValue = Math.round(res.floatValue());
							value = String.valueOf(iValue);
						}
						else if (operation.equalsIgnoreCase("sumfloat"))
						{
							Float res = new Float(0.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "0.0";
								
								res = res + Float.valueOf(tempValue);
							}
							
							value = res.toString();
						}
						else if (operation.equalsIgnoreCase("multiplyint"))
						{
							Float res = new Float(1.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "1.0";
								
								res = res * Float.valueOf(tempValue);
							}
							int iValue = Math.round(res.floatValue());
							value = String.valueOf(iValue);
						}
						else if (operation.equalsIgnoreCase("multiplyfloat"))
						{
							Float res = new Float(1.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "1.0";
								
								res = res * Float.valueOf(tempValue);
							}
							value = res.toString();
						}
						else if (operation.equalsIgnoreCase("avg"))
						{
							Float res = new Float(0.0);
							
							for (Map<String, String> oneData : attachedData)
							{
								String tempValue = oneData.get(from);
								if (StringUtils.isBlank(tempValue))
									tempValue = "0.0";
								
								res = res + Float.valueOf(tempValue);
							}
							// attachedData is non-empty inside this branch, so the divisor is at
							// least 1: "4" and "" give 4.0 / 2 = 2.0.
							res = res / (Float.parseFloat(String.valueOf(attachedData.size())));
							
							value = res.toString();
						}
						else if (operation.equalsIgnoreCase("amount"))
							value = String.valueOf(attachedData.size());
						else
							continue;
						
						forDataSource.put(to, value);
					}
					
					//Uzupelnianie o tablice
					for (Map<String, String> oneVariable : createSummaryAction)
					{
						// "pz" actions build columns with one ';'-separated entry per row. A from
						// of "PZSequencer" gives running numbers, "1;2;3" for three rows. Any
						// other from reads that row field, and missing fields appear as "null".
						String type = oneVariable.get("type");
						String from = oneVariable.get("from");
						String to = oneVariable.get("to");
						String value = "";
						
						if (StringUtils.isBlank(type) || !type.equalsIgnoreCase("pz"))
							continue;
						
						//Autmatycznie nadawana liczba porzadkowa
						if (from.equalsIgnoreCase("PZSequencer"))
						{
							for (int iPositionCounter = 1; iPositionCounter <= attachedData.size(); iPositionCounter++)
								value += String.valueOf(iPositionCounter) + ";";
						}
						//Wartosci pobrane z danych PZ
						else {
							for (Map<String, String> oneData : attachedData) {
								value += oneData.get(from) + ";";
							}
						}
						
						if (value.endsWith(";"))
							value = value.substring(0, value.length()-1);
						
						forDataSource.put(to, value);
					}
					
					// The data source is added only when at least one action produced a value;
					// otherwise an empty map is passed to the template.
					if (!forDataSource.isEmpty())
						dataSourcesMap.put("pz", forDataSource);
					
					// The overload with page orientation is tried first. If the linked Tools class
					// lacks it, NoSuchMethodError triggers the older overload and the orientation
					// setting is ignored.
					try
					{
						Tools.AddDocumentFromXMLTemplate(
								st, processId, activityId, 
								documentClass.getId().toString(), 
								documentTemplate.getId().toString(), 
								summaryDescription, dataSourcesMap, 
								summaryUserName, summaryHorizontalOrientation);
					}
					catch (NoSuchMethodError nsme)
					{
						log.warn("System nie zawiera metody generowania dokumentu na podstawie szablonu XML z mozliwoscia okreslenia orientacji strony, uzycie metody domyslnej");
						Tools.AddDocumentFromXMLTemplate(
								st, processId, activityId, 
								documentClass.getId().toString(), 
								documentTemplate.getId().toString(), 
								summaryDescription, dataSourcesMap, 
								summaryUserName);
					}
					log.info("Wygenerowano zestawienie");
				}
				else
					log.info("Brak podlaczonych PZ. Zestawienie nie zostanie wygenerowane");
			}
			// The commit happens only after every step has run. bSuccess is set afterwards, so a
			// failing commit is reported as an error.
			st.commit();
			bSuccess = true;
			answerMessage = "Poprawnie wykonano operację kończącą działanie modułu PZ.";
		}
		catch (PZException pze)
		{
			// Business errors return their own message. Cache emptying and rollback sit in
			// separate try blocks, so a failure in the first still lets the rollback run.
			bSuccess = false;
			answerMessage = pze.getMessage();
			log.warn(answerMessage);
			try
			{
				if (st !=null)
					Shark.getInstance().emptyCaches(st);
			}
			catch(Exception transEx)
			{
				log.error(transEx.getMessage(), transEx);
			}
			try
			{
				if (st !=null)
					st.rollback();
			}
			catch(Exception transEx)
			{
				log.error(transEx.getMessage(), transEx);
			}
		}
		catch(Throwable t)
		{
			// Any other failure, Errors as well as Exceptions, gets a fixed generic message while
			// the stack trace goes to the log.
			bSuccess = false;
			answerMessage = "Błąd podczas zapisywania.";
			log.error(t.getMessage(), t);
			try
			{
				if (st !=null)
					Shark.getInstance().emptyCaches(st);
			}
			catch(Exception transEx)
			{
				log.error(transEx.getMessage(), transEx);	
			}
			
			try
			{
				if (st !=null)
				{
					st.rollback();
				}
			}
			catch(Exception transEx)  
			{
				log.error(transEx.getMessage(), transEx);
			}
		}
		finally
		{
			// Runs on success and on failure: process locks are released and the transaction is
			// freed, each guarded separately so the JSON answer is still written if they fail.
			try
			{
				if (st !=null)
				{
					Shark.getInstance().unlockProcesses(st);
				}
			}
			catch(Exception transEx)  
			{
				log.error(transEx.getMessage(), transEx);
			}
			try
			{
				if (st !=null)
				{
					st.release();
				}
			}
			catch(Exception transEx)  
			{
				log.error(transEx.getMessage(), transEx);
			}
			
			try	
			{
				// The answer is always a boolean "success" and a text "message", sent as UTF-8
				// JSON.
				answer = new JSONObject();
				answer.put("success", bSuccess);
				answer.put("message", answerMessage);
				response.setContentType("application/json;charset=UTF-8");
				writer = response.getWriter();
				writer.print(answer);
			}
			catch (Exception ex)
			{
				log.error(ex.getMessage(), ex);
			}
					
			if (writer != null)
				writer.close();
		}
	}
	
	/**
	 * Converts the string to the runtime type of the value already stored under variableId and
	 * writes it back into the same map, which is also returned. Keys that are not present are
	 * skipped with a warning. A key whose value is null fails every instanceof test and gets the
	 * raw string. Conversion failures fall back to zero or the epoch instead of throwing.
	 */
	private Map<String, Object> putContextValue(Map<String, Object> map, String variableId, String variableValue) throws Exception
	{
		if (!map.containsKey(variableId)) 
		{	
			log.warn("Kontekst mapy procesu/zadania nie zawiera zmiennej o identyfikatorze "+variableId);
			return map;
		}
		
		Object oObj = map.get(variableId);
		
		if (oObj instanceof Double)
		{
			try 
			{
				// Only Double values get separator cleanup, so "1 234,5" becomes 1234.5. The
				// Float, Long and Integer branches parse the raw text, so "1,5" there, or "5.0"
				// for a Long, becomes 0.
				String sVariableValue = variableValue.replaceAll("[\\\\]","");
				sVariableValue = sVariableValue.replaceAll("[,]",".");
				sVariableValue = sVariableValue.replaceAll("[ ]", "");
				
				Double d = new Double(sVariableValue);
				oObj = d;
			}
			catch (Exception e)
			{
				Double d = new Double("0");
				oObj = d;
			}
		} 
		else if (oObj instanceof Float)
		{
			try 
			{
				Float f = new Float(variableValue);
				oObj = f;
			}
			catch (Exception e)
			{
				Float f = new Float(0);
				oObj = f;
			}
		} 
		else if (oObj instanceof Long)
		{
			try 
			{
				Long l = new Long(variableValue);
				oObj = l;
			}
			catch (Exception e)
			{
				Long l = new Long(0);
				oObj = l;
			}
		} 
		else if (oObj instanceof Integer)
		{
			try 
			{
				Integer i = new Integer(variableValue);
				oObj = i;
			}
			catch (Exception e)
			{
				Integer i = new Integer(0);
				oObj = i;
			}
		} 
		else if (oObj instanceof Boolean)
		{
			// "TAK" or "on", in any case, give true; any other text, and null, give false.
			if (variableValue == null)
				variableValue = "NIE";
			
			if ((variableValue.compareToIgnoreCase("TAK") == 0) || (variableValue.compareToIgnoreCase("on") == 0)) 
				oObj = Boolean.valueOf("true");
			else
				oObj = Boolean.valueOf("false");
		}  
		else if (oObj instanceof Date)
		{
			// Uses the same slash normalisation as the index dates; null or unparseable text gives
			// new Date(0).
			try 
			{
				variableValue = variableValue.replaceAll("[\\\\]","/");
				variableValue = variableValue.replaceAll("[-]","/");
				variableValue = variableValue.replaceAll("[.]","/");
				Date dt = new Date(Date.parse(variableValue));
				oObj = dt;
			}
			catch (Exception ex)
			{
				Date dt = new Date(0);
				oObj = dt;
			}
		} 
		else
			oObj = variableValue;
		
		// Replaces the existing value under the same key; types not handled above get the raw
		// string.
		map.put(variableId, oObj);
		
		return map;
	}
	
	/**
	 * Returns a new list that is never null. Null or empty input gives an empty list, and null or
	 * empty maps are dropped, so [{}, {"a":"1"}, null] becomes [{"a":"1"}].
	 */
	private List<Map<String,String>> filterEmptyRecords(List<Map<String,String>> records) {
		List<Map<String,String>> filtered = new ArrayList<Map<String,String>>();
		if (CollectionUtils.isNotEmpty(records)) {
			for (Map<String,String> record : records) {
				if (MapUtils.isNotEmpty(record)) {
					filtered.add(record);
				}
			}
			return filtered;
		}
		return filtered;
	}
}
