/*
 * Answers a data chooser grid request with one page of records as JSON. The records come from one
 * of two sources. When a componentId is sent, a declaration read from the data field's extended
 * attributes is evaluated inside an activated DataChooserContext. Otherwise, criteria and custom
 * keys from the request are passed to getDataChooserResult and getDataChooserResultSize on a class
 * named by the request, called through PlusClassLoader. Both paths cache the records in
 * DataChooserCache. They then wrap the total, a string field per chooser element and the sort into
 * a JsonStore.
 */
package com.talrarex.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.Field;
import com.talrarex.util.json.extjs.objects.JsonStore;
import com.talrarex.util.json.extjs.objects.MetaData;
import com.talrarex.util.json.extjs.objects.SortInfo;
import com.talrarex.util.json.extjs.types.FieldType;
import com.valdador.pwfl.form.util.ExtAttrUtils;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserContext;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserEvaluator;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserReader;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;
import com.valdador.pwfl.xpdl.PackageCacheService;
import com.valdador.pwfl.xpdl.exception.PackageCacheExpiredException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class GetDataChooserContentServlet extends HttpServlet {
	public static Logger log = Logger.getLogger(GetDataChooserContentServlet.class);

	private static final long serialVersionUID = 7888655918110954625L;
	/**
	 * Key under which the "query" text is placed in the criteria map on the class-based path.
	 */
	public static final String S_QUERY_CRITERIA_KEY = "GetDataChooserContentServlet_parameter_query";
	/**
	 * Used both as the request parameter name and as a criteria key, so the called class reads the
	 * row index under the same name.
	 */
	public static final String ROW_INDEX_IN_TABLE = "rowIndexInTable";
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Lets readContext parse the "context" parameter as a flat map of string values.
	 */
	private static final TypeReference<Map<String, String>> contextRef = new TypeReference<Map<String, String>>() {
	};
	/**
	 * The beans are fetched when the servlet instance is created, so the Spring context has to be
	 * running by then.
	 */
	private final VariableFactory variableFactory = SpringContext.getBean(VariableFactory.class);
	private final ActivityService activityService = SpringContext.getBean(ActivityService.class);
	private final DataChooserEvaluator evaluator = SpringContext.getBean(DataChooserEvaluator.class);
	private final DataChooserReader dataChooserReader = SpringContext.getBean(DataChooserReader.class);
	private final PackageCacheService packageCacheService = SpringContext.getBean(PackageCacheService.class);

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.debug("****************************** GetDataChooserContentServlet.doPost ********************");
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.debug("****************************** GetDataChooserContentServlet.doGet ********************");

		PrintWriter printWriter = null;

		try {

			Map<String, String[]> mParameters = request.getParameterMap();

			// These required parameters are read without checks; a missing one throws
			// NullPointerException, which the catch below wraps in a ServletException.
			String sDataChooserId = mParameters.get("sDataChooserId")[0]; // id
																						// DataChoosera
			String sActivityId = mParameters.get("sActivityId")[0];
			// Indeks wiersza odczytywany jest z parametru o kluczu "rowIndexInTable".
			String rowIndex = request.getParameter(ROW_INDEX_IN_TABLE);
			
			List<Map<String, String>> records;
			int nTotal;

			String[] sChooserElementIds = mParameters
					.get("sChooserElementIds");
			// The first chooser element id is the sort property when the request has no "sort".
			Pagination pagination = readPagination(mParameters, sChooserElementIds[0]);
			String[] sQueryTab = mParameters.get("query");
			String query = null;
			if (sQueryTab != null && sQueryTab.length > 0) {
				query = sQueryTab[0];
			}

			Map<String, String> mCriteria;
			String componentId = request.getParameter("componentId");
			// A non-blank componentId selects declaration evaluation; otherwise the class-based
			// path in the else branch runs.
			if (StringUtils.isNotBlank(componentId)) {
				String sProcessId = mParameters.get("sProcessId")[0]; // workflowProcess
																					// id

				Boolean isPreview = Boolean.parseBoolean(request.getParameter("isPreview"));
				ExtendedAttributes extAttrs = null;
				// In preview, the package UUID stands in for both the process and the activity id,
				// and the attributes come from the package cache; a null result means the cached
				// package is gone, reported as PackageCacheExpiredException.
				if(isPreview) {
					String uuidString = request.getParameter("packageUuid");
					String processDefId = request.getParameter("processDefId");
					sProcessId = uuidString;
					sActivityId = uuidString;
					extAttrs = getCachedExtendedAttributes(sDataChooserId, uuidString, processDefId );
					if (extAttrs == null) {
						log.error("Form's datachooser expired");
						throw new PackageCacheExpiredException(UUID.fromString(uuidString), processDefId);
					}
				} else {
					extAttrs = SharkFunctions.getWorkflowProcessById(sProcessId).getDataField(sDataChooserId).getExtendedAttributes();
				}
				String definitionJson = ExtAttrUtils.getExtAttrValue(extAttrs, "DATA_CHOOSER_DEFINITION");
				DataChooserDeclaration declaration = dataChooserReader.readDataChooser(definitionJson);
				// A non-numeric row index throws NumberFormatException here.
				if (!StringUtils.isBlank(rowIndex)){
					declaration.fromVariableSet(Integer.valueOf(rowIndex));
				}
				
				DataChooserResult dcResult = new DataChooserResult(pagination);
				// The context must be active before evaluator.call, because contextMap reads
				// DataChooserContext.current(); the finally block deactivates it even when
				// evaluation fails.
				DataChooserContext datachooserContext = DataChooserContext.activate(sProcessId, sActivityId,
						new ComponentQueryData(pagination, query),
						dcResult);
				try {
					evaluator.call(declaration, contextMap(request));
					records = dcResult.getData();
					// Records are cached by chooser id, activity id and the context's parameters
					// before the total is read.
					DataChooserCache.get().put(sDataChooserId, sActivityId, datachooserContext.getParameters(), records);
					nTotal = dcResult.getTotal();
				} finally {
					DataChooserContext.deactivate();
				}
			} else {
				String[] sCriteriaReal_Ids = mParameters
						.get("sCriteriaReal_Ids");
				String[] sCriteriaReal_Values = mParameters
						.get("sCriteriaReal_Values");

				String[] sCustomKeys_Keys = mParameters
						.get("sCustomKeys_Keys");
				String[] sCustomKeys_Values = mParameters
						.get("sCustomKeys_Values");

				// parametr w którym przekazywany jest indeks wiersza
				// zawierającego wciągany datachooser w przypadku używania
				// datachoosera w tabeli User Tasks (stworzenie niepowtarzalnego
				// identyfikatora datachoosera dla danego wiersza)
				// lub pusty string w innym przypadku
				mCriteria = new HashMap<>();
				mCriteria.put(ROW_INDEX_IN_TABLE, rowIndex != null ? rowIndex : "");
				if (query != null) {
					mCriteria.put(S_QUERY_CRITERIA_KEY, query);
				}

				// Criteria ids and values are used only when both arrays are present and equally
				// long; otherwise all are ignored. A repeated id keeps its last value.
				if (sCriteriaReal_Ids != null
						&& sCriteriaReal_Values != null
						&& sCriteriaReal_Ids.length == sCriteriaReal_Values.length) {
					for (int i = 0; i < sCriteriaReal_Ids.length; i++) {
						String sId = sCriteriaReal_Ids[i];
						String sValue = sCriteriaReal_Values[i];

						mCriteria.put(sId, sValue);
					}
				}

				// zbieranie criteriów uzyskiwanych przy zmianie strony,
				// sortowaniu itp
				for (String sKey : mParameters.keySet()) {
					// For a key such as "filter[0][field]", sFilter is "filter[0]", and the entry
					// maps the value of "filter[0][field]" to that of "filter[0][data][value]".
					// Every key of the same group repeats the same put. A filter whose name
					// matches an earlier criterion replaces it. A group without both parameters
					// throws NullPointerException.
					if (sKey.startsWith("filter[")) {
						String sFilter = sKey.substring(0,
								sKey.indexOf("]") + 1);
						String[] sFilterField = mParameters
								.get(sFilter.concat("[field]"));
						String[] sFilterDataValue = mParameters
								.get(sFilter.concat("[data][value]"));

						mCriteria.put(sFilterField[0], sFilterDataValue[0]);
					}
				}

				Map<String, String> mCustomKeys = new HashMap<>();
				if (sCustomKeys_Keys != null
						&& sCustomKeys_Values != null
						&& sCustomKeys_Keys.length == sCustomKeys_Values.length) {
					for (int i = 0; i < sCustomKeys_Keys.length; i++) {
						String sKey = sCustomKeys_Keys[i];
						String sValue = sCustomKeys_Values[i];
						// Only the values are URL-decoded; keys are used as sent.
						String decoded = java.net.URLDecoder.decode(sValue,
								"UTF8");

						mCustomKeys.put(sKey, decoded);
					}
				}

				@SuppressWarnings("rawtypes")
				Class[] cMethodArgs;
				// Argument order and types must match cMethodArgs, which gives the signature
				// getDataChooserResult(int, int, String, String, Map, Map). The two maps are
				// passed as new HashMap copies.
				Object[] oMethodArgs = new Object[6];

				oMethodArgs[0] = pagination.getStart();
				oMethodArgs[1] = pagination.getLimit();
				oMethodArgs[2] = pagination.getSorter().getProperty();
				oMethodArgs[3] = pagination.getSorter().getDirection().name();
				oMethodArgs[4] = Maps.newHashMap(mCriteria);
				oMethodArgs[5] = Maps.newHashMap(mCustomKeys);

				// Typy argumentów metody getDataChooserResult
				cMethodArgs = new Class[6];
				cMethodArgs[0] = int.class;
				cMethodArgs[1] = int.class;
				cMethodArgs[2] = String.class;
				cMethodArgs[3] = String.class;
				cMethodArgs[4] = Map.class;
				cMethodArgs[5] = Map.class;

				// The class name is read from the request, and the records are cast without
				// checking their element types.
				String sClassFullName = mParameters.get("sClassFullName")[0];
				PlusClassLoader plusClassLoader = new PlusClassLoader();
				records = (List<Map<String, String>>) plusClassLoader
						.executeClassMethod(sClassFullName,
								"getDataChooserResult", oMethodArgs,
								cMethodArgs);

				// Records are cached with the criteria and custom keys before the size call.
				DataChooserCache.get().put(sDataChooserId, sActivityId, mCriteria, mCustomKeys, records);


				// The size call receives the criteria and custom key maps themselves, not copies.
				oMethodArgs = new Object[2];
				oMethodArgs[0] = mCriteria;
				oMethodArgs[1] = mCustomKeys;

				cMethodArgs = new Class[2];
				cMethodArgs[0] = Map.class;
				cMethodArgs[1] = Map.class;

				// The result is unboxed to int, so a null return throws NullPointerException.
				nTotal = (Integer) plusClassLoader.executeClassMethod(
						sClassFullName, "getDataChooserResultSize", oMethodArgs,
						cMethodArgs);
			}

			// Every chooser element becomes a STRING field, whatever its values hold.
			Field[] fields = new Field[sChooserElementIds.length];
			for (int j = 0; j < sChooserElementIds.length; j++) {
				fields[j] = new Field(sChooserElementIds[j], FieldType.STRING, null, null, null, null);
			}

			// przekazanie informacji o requested sort
			SortInfo sortInfo = new SortInfo(pagination.getSorter().getProperty(), pagination.getSorter().getDirection().name());

			// utworzenie obiektu leci po sieci
			MetaData metaData = new MetaData(sortInfo, fields, "__internal_id");
			JsonStore jsonStore = new JsonStore();
			jsonStore.setTotal(nTotal);
			jsonStore.setMetaData(metaData);
			jsonStore.setRecords(records);

			// formatowanie na json-a z uwzględnieniem dat
			GsonCustomUtils gsonCustomUtils = new GsonCustomUtils();
			String sJsonData = gsonCustomUtils
					.getJsonForExtJsonStore(jsonStore);

			// rserponse configuration
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			// The writer is closed in finally only if it was obtained.
			printWriter = response.getWriter();
			printWriter.print(sJsonData);
		} catch (Exception e) {
			// Any failure, including missing parameters and reflection errors, is logged and
			// rethrown as a ServletException.
			log.error(e.getMessage(), e);
			throw new ServletException(e);
		} finally {
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}

	/**
	 * Returns null only when the package is no longer in the cache. A process definition or data
	 * field missing from a cached package throws NullPointerException.
	 */
	private ExtendedAttributes getCachedExtendedAttributes(String sDataChooserId, String uuidString, String processDefId) {
		UUID uuid = UUID.fromString(uuidString);
		org.enhydra.shark.xpdl.elements.Package pack = packageCacheService.get(uuid);
		if (pack != null) {
			DataField dataField = pack.getWorkflowProcess(processDefId).getDataField(sDataChooserId);
			return dataField.getExtendedAttributes();
		}
		return null;
	}

	/**
	 * @param defaultOrderProperty
	 *            właściwość sortowania używana, gdy żądanie nie zawiera
	 *            parametru "sort"
	 */
	private Pagination readPagination(Map<String, String[]> requestParameters, String defaultOrderProperty) {
		// "start" and "limit" are required and must be integers. "dir" must match a SortDirection
		// constant name exactly, so "asc" throws IllegalArgumentException. For example, start=0,
		// limit=25 and no sort or dir with default "name" give Sorter("name", ASC) and a page
		// starting at 0 with 25 rows.
		String sStart = requestParameters.get("start")[0];
		String sLimit = requestParameters.get("limit")[0];

		String[] sOrderPropertyTab = requestParameters.get("sort");
		String sOrderProperty = null;
		if (sOrderPropertyTab != null && sOrderPropertyTab.length > 0) {
			sOrderProperty = sOrderPropertyTab[0];
		} else {
			sOrderProperty = defaultOrderProperty;
		}
		String[] sOrderTab = requestParameters.get("dir");
		String sOrder = null;
		if (sOrderTab != null && sOrderTab.length > 0) {
			sOrder = sOrderTab[0];
		} else {
			sOrder = "ASC";
		}
		return Pagination.create(new Sorter(sOrderProperty, SortDirection.valueOf(sOrder)), Integer.parseInt(sStart),
				Integer.parseInt(sLimit));
	}

	/**
	 * Builds the variables the evaluator sees. It reads process and activity ids from the context
	 * doGet activated, so it only works inside that block; in preview both ids are the package
	 * UUID string.
	 */
	private ActivityContextMap contextMap(HttpServletRequest request) throws Exception {
		Boolean isPreview = Boolean.parseBoolean(request.getParameter("isPreview"));

		DataChooserContext dataChooserContext = DataChooserContext.current();

		String processId = dataChooserContext.getProcessId();
		String activityId = dataChooserContext.getActivityId();
		Map<String, Variable> variables = null;
		
		if(isPreview) {
			UUID uuid = UUID.fromString(request.getParameter("packageUuid"));
			String processDefId= request.getParameter("processDefId");
			String activityDefId = request.getParameter("activityDefId");
			org.enhydra.shark.xpdl.elements.Package pack = packageCacheService.get(uuid);
			variables = variableFactory.createImmutableVariables(pack, processDefId, activityDefId, readContext(request, processId, activityId), false);
		} else {
			variables = variableFactory.createImmutableVariables(processId, activityId, readContext(request, processId, activityId), false);
		}
				
		return new ActivityContextMap(processId, activityId, variables);
	}

	/**
	 * In preview the form values are used as sent. Otherwise only the activity context's keys are
	 * kept: the form value wins, else the context value. A Date with no form value becomes
	 * "yyyy-MM-dd HH:mm:ss" text. For example, form {"a":"1","x":"9"} with context {"a":5,"b":7}
	 * gives {"a":"1","b":7}.
	 */
	private Map<String, Object> readContext(HttpServletRequest request, String processId, String activityId) throws Exception {
		Boolean isPreview = Boolean.parseBoolean(request.getParameter("isPreview"));
		Map<String, Object> context = Maps.newHashMap();
		String contextJson = request.getParameter("context");
		Map<String, String> formContext = mapper.readValue(contextJson, contextRef);
		if(isPreview) {
			context.putAll(formContext);
		} else {
			Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
			for (String id : activityContext.keySet()) {
				Object value = activityContext.get(id);
				Object sValue = formContext.get(id);
				// gdy formularz nie przekazał wartości, data z kontekstu zadania jest formatowana do tekstu
				if(sValue == null && value != null & value instanceof Date){
					LocalDateTime date = new LocalDateTime(value);
					sValue = date.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
				}
				context.put(id, sValue == null ? value : sValue);
			}
		}
		return context;
	}

}
