/*
 * Accepts an uploaded spreadsheet, reads its first sheet into a list of row maps, checks that each
 * required header is present, optionally applies data-chooser auto-mappings to the rows, and
 * answers with a serialized JsonMessage. doGet does all the work, and the JSON request parameters
 * are parsed with Jackson before the reader runs. Each handled path ends by printing one
 * JsonMessage and closing the writer. Failures set success to false with an error text: known
 * exception types get specific text, and anything else gets a generic one.
 */
package com.talrarex.servlet.extension.CUF;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.util.extension.JsonMessage;
import com.talrarex.CUF.util.extension.ServletFile;
import com.talrarex.CUF.util.extension.ServletTools;
import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.ExcelReader;
import com.valdador.cuf.io.office.model.DuplicatedColumnException;
import com.valdador.cuf.io.office.model.SheetDefinition;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.datachooser.automapping.AutoMappingExecutor;
import com.valdador.pwfl.workflow.form.datachooser.automapping.AutoMappingExecutorConfig;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ImportDTFromExcel extends HttpServlet {
	public static Logger log = Logger.getLogger(ImportDTFromExcel.class);

	private static final long serialVersionUID = 1L;

	/**
	 * POST requests take exactly the same path as GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		log.info("************************* ExportTable Servlet ****************************");
		log.info("Params:");

		JsonMessage jm = new JsonMessage();
		ObjectMapper om = new ObjectMapper();
		resp.setContentType("text/html;charset=UTF-8");

		try {
			// Of the multipart parameters collected here, only the "file" entry is used below, as
			// the ServletFile whose stream the reader consumes.
			Map<String, Object> params = ServletTools.getParametersFromMultiPart(req);

			String processId = req.getParameter("processId");
			String activityId = req.getParameter("activityId");

			// The headers parameter is required. readHeaders URL-decodes it and parses it as a
			// JSON array of names that must all appear in the sheet.
			List<String> headers = readHeaders(req.getParameter("headers"));
			
			String columnsJson = req.getParameter("columns");
			// This is an optional JSON object. When it is absent, null reaches the reader, so no
			// header mapping is applied.
			Map<String, String> columns = columnsJson == null ? null : om.readValue(columnsJson,
					new TypeReference<Map<String, String>>() {
					});
			
			String columnsToImportJson = req.getParameter("columnsToImport");
			// This optional list limits which columns the reader imports. It is null when the
			// parameter is absent.
			List<String> columnsToImport = columnsToImportJson == null ? null : om.readValue(columnsToImportJson,
					new TypeReference<List<String>>() {
					});
			
			String dataChoosersWithSuspendedAutomappingsJson = req.getParameter("dataChoosersWithSuspendedAutomappings");
			// This optional set is passed through unchanged to the auto-mapping config.
			Set<String> dataChoosersWithSuspendedAutomappings = dataChoosersWithSuspendedAutomappingsJson == null ? null : om.readValue(dataChoosersWithSuspendedAutomappingsJson,
					new TypeReference<Set<String>>() {
					});

			// Boolean.parseBoolean gives false for a missing value or any text other than "true"
			// (case-insensitive), so overriding grid values is opt-in.
			boolean override = Boolean.parseBoolean(req.getParameter("override"));

			ServletFile sf = (ServletFile) params.get("file");

			// The size check uses the raw Part, not the ServletFile read below. The limit is 10 *
			// 1024 * 1024 = 10,485,760 bytes. A larger file raises a CUFServiceException whose
			// localized text carries the file name and limit, and that text is returned as the
			// error.
			Part filePart = req.getPart("file");

			long MAX_EXCEL_SIZE_MB = 10L;
			if(filePart.getSize() > MAX_EXCEL_SIZE_MB * 1024L * 1024L) {
				throw new CUFServiceException(MessageHelper.getMessage("Plik_jest_za_duzy_maksymalny_rozmiar_to", new Object[] {
						filePart.getSubmittedFileName(), MAX_EXCEL_SIZE_MB }));
			}
			
			ExcelReader er = new ExcelReader();
			// With replacement on, the reader records whether any value held a semicolon. That
			// flag is checked after reading to add a notice to the reply.
			er.setReplaceSemicolons(true);
			SheetDefinition sheet = er.readFirstSheet(sf.getInputStream(), columns == null ? null : new ExcelHeadersMappings(columns),
					columnsToImport);

			// Each required header must equal a sheet header exactly (case-sensitive). The first
			// missing one ends the request with an error reply before any mapping runs. For
			// example, required ["A","B"] against sheet headers ["A","C"] reports B.
			for (String requiredHeader : headers) {
				boolean found = false;
				for (String header : sheet.getHeaders()) {
					if (header.equals(requiredHeader)) {
						found = true;
						break;
					}
				}
				if (!found) {
					jm.setSuccess(false);
					jm.setErrorMsg("Niepoprawne nagłówki. Plik nie zawiera kolumny o nagłówku: " + requiredHeader);
					String json = om.writeValueAsString(jm);
					resp.getWriter().print(json);
					resp.getWriter().close();
					return;
				}
			}

			List<Map<String, Object>> data = sheet.getData();
			// Auto-mapping may return a new row list. When either id is blank, the rows come back
			// unchanged.
			data = applyDataChooserMappings(data, override, dataChoosersWithSuspendedAutomappings, processId, activityId);
			jm.setData(data);
			if (er.isSemicolonPresentInValues()) {
				jm.setMessage(MessageHelper.getMessage("semicolonsReplaced"));
			}
			// The date format is set just before serializing, so Date values in the rows are
			// written as yyyy-MM-dd strings instead of Jackson's default numeric timestamps.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			om.setDateFormat(df);
			String json = om.writeValueAsString(jm);
			resp.getWriter().print(json);
			resp.getWriter().close();
		} catch (DuplicatedColumnException e) {
			log.error(e, e);			
			jm.setSuccess(false);
			jm.setErrorMsg("Niepoprawne nagłówki. Plik zawiera zduplikowaną kolumnę o nagłówku: " + e.getHeader());
			String json = om.writeValueAsString(jm);
			resp.getWriter().print(json);
			resp.getWriter().close();
		} catch (CUFServiceException e) {
			log.error(e, e);			
			jm.setSuccess(false);
			jm.setErrorMsg(e.getMessage());
			String json = om.writeValueAsString(jm);
			resp.getWriter().print(json);
			resp.getWriter().close();
		} catch (Exception e) {
			log.error(e, e);
			jm.setSuccess(false);
			jm.setErrorMsg("Nieznany błąd");
			String json = om.writeValueAsString(jm);
			resp.getWriter().print(json);
			resp.getWriter().close();
		}
	}

	/**
	 * The value is URL-decoded before JSON parsing, so '+' becomes a space. A null parameter fails
	 * in the decoder and reaches doGet's generic error branch.
	 */
	private List<String> readHeaders(String sHeaders) throws JsonParseException, JsonMappingException, IOException {
		log.info("headers before decode: " + sHeaders);
		sHeaders = URLDecoder.decode(sHeaders, "UTF-8");
		log.info("headers after decode: " + sHeaders);

		ObjectMapper om = new ObjectMapper();
		List<String> list = om.readValue(sHeaders, new TypeReference<List<String>>() {
		});
		return list;
	}

	/**
	 * Returns the imported rows untouched when processId or activityId is null, empty or
	 * whitespace. Otherwise it takes the executor bean from the Spring context, configures it with
	 * the rows, both ids, the override flag and the suspended choosers, and returns the data of
	 * its result.
	 */
	private List<Map<String, Object>> applyDataChooserMappings(List<Map<String, Object>> importedData, boolean override, Set<String> dataChoosersWithSuspendedAutomappings,
			String processId, String activityId) {
		if (StringUtils.isBlank(processId) || StringUtils.isBlank(activityId)) {
			return importedData;
		}

		AutoMappingExecutor autoMappingExecutor = SpringContext.getBean(AutoMappingExecutor.class);
		AutoMappingExecutorConfig config = new AutoMappingExecutorConfig(importedData, processId, activityId);
		config.setOverrideCurrentGridValues(override);
		config.setDataChoosersWithSuspendedAutomappings(dataChoosersWithSuspendedAutomappings);
		return autoMappingExecutor.applyDataChoosersAutoMappings(config).getData();
	}

	/**
	 * Adapts the columns request map to StructureMappings for the reader. The map's keys serve as
	 * column names, and a value-to-key map serves as the reverse. There are no optional columns,
	 * and column validation is off. All three views are computed once in the constructor, and the
	 * given map is kept, not copied.
	 */
	class ExcelHeadersMappings implements StructureMappings {

		private Map<String, String> reverseMappings;

		private Map<String, String> mappings;

		private String[] columnNames;

		public ExcelHeadersMappings(Map<String, String> mappings) {
			this.mappings = mappings;
			this.reverseMappings = resolveReverseMappings();
			this.columnNames = resolveColumnNames();
		}

		private Map<String, String> resolveReverseMappings() {
			// Collectors.toMap throws IllegalStateException on a duplicate key. So if two columns
			// map to the same value, construction fails and doGet reports the generic error.
			return mappings.entrySet().stream().collect(Collectors.toMap(e -> e.getValue(), e -> e.getKey()));
		}

		private String[] resolveColumnNames() {
			// The array follows the map's key iteration order, which for Jackson's default
			// LinkedHashMap is the order in the JSON.
			return mappings.keySet().toArray(new String[0]);
		}

		@Override
		public String[] getColumnNames() {
			return columnNames;
		}

		@Override
		public Map<String, String> getColumnMappings() {
			return mappings;
		}

		@Override
		public Map<String, String> getReverseColumnMappings() {
			return reverseMappings;
		}

		@Override
		public String[] getOptionalColumns() {
			return null;
		}

		@Override
		public boolean shouldValidateColumns() {
			return false;
		}

	}
}
