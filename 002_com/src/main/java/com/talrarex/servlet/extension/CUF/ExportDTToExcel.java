/*
 * Exports a dynamic table to Excel in two requests. The first (write mode) parses the JSON
 * headerMappings and data rows and looks up each mapped variable's type in the Shark process
 * definition of processId. It then turns date columns into Date objects, renders the workbook in
 * memory, stores it as a temp file and answers with JSON holding path, extension, size, title and
 * MD2 checksum. The second request sends path, size and checksum back; the file must lie directly
 * in the temp directory and match the checksum, and it is then streamed and deleted. Any exception
 * in either phase is logged and answered with 403.
 */
package com.talrarex.servlet.extension.CUF;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.util.extension.JsonMessage;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.SharkFunctions;
import com.valdador.cuf.io.office.ExcelWriter;
import com.valdador.cuf.io.office.model.ExcelFormat;
import com.valdador.cuf.io.office.model.ExportSheetDefinition;
import com.valdador.cuf.io.office.model.writer.ValueWriter;
import com.valdador.cuf.io.office.model.writer.ValueWriterResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.web.util.UriUtils;

public class ExportDTToExcel extends HttpServlet {

	public static Logger log = Logger.getLogger(ExportDTToExcel.class);

	private static final long serialVersionUID = 1L;


	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * Wysylanie plików excela do okna przeglądarki.
	 * Gdy parametr mode jest pusty lub równy "write", tworzony jest plik tymczasowy,
	 * a jego dane zwracane są w odpowiedzi JSON; w przeciwnym razie wskazany plik
	 * jest wysyłany i usuwany.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		log.info("************************* ExportTable Servlet ****************************");

		FileOutputStream fileStream = null;
		FileInputStream fileInputStream = null;

		try {
			String mode = request.getParameter("mode");
			String extension = request.getParameter("extension");
			String title = request.getParameter("title");
			if(StringUtils.isEmpty(title)) {
				title =  "Eksport tabeli dynamicznej";
			}

			if(StringUtils.isEmpty(mode) || mode.equals("write")) {

				log.info("Params:");
				log.info("Title: " + title);
				log.info("Extension: " + extension);


				Map<String, String> headerMappings = readHeaderMappings(request.getParameter("headerMappings"));
				List<Map<String, Object>> data = readData(request.getParameter("data"));
				// Types are looked up only for the mapping keys, which are also the keys of each
				// data row.
				Map<String, String> types = getVariableTypes(headerMappings.keySet(), request.getParameter("processId"));

				// This runs before the workbook is built because convertTypes pairs "date" columns
				// with the writer resolved for Date, which then receives Date values instead of
				// text.
				convertDatesToStrings(data, headerMappings, types);

				ByteArrayOutputStream excelData = createOutputExcelData(data, headerMappings, types, extension);

				File tempDirectory = getTempServerDirectory(request);
				// With a null directory, createTempFile falls back to java.io.tmpdir, the same
				// fallback isInTempDirectory uses, so files made here pass the later location
				// check.
				File tempFile = File.createTempFile("excel", "." + extension, tempDirectory);
				log.info("Utworzyłem plik tymczasowy: " + tempFile);
				String path = tempFile.getAbsolutePath();
				fileStream = new FileOutputStream(tempFile);
				excelData.writeTo(fileStream);

				JsonMessage jsonResponse = new JsonMessage();

				// The JSON answer holds, in this order, the path, extension, size in bytes, title
				// and checksum; the second request reads path, size and checksum back as
				// parameters.
				Object[] content = new Object[]{path, extension, getFileSize(path), title, getChecksum(path)};
				jsonResponse.setData(content);
				ObjectMapper mapper = new ObjectMapper();
				response.getWriter().print(mapper.writeValueAsString(jsonResponse));
				response.getWriter().close();


			} else {
				// No workbook is built in this mode; the download name is just title plus
				// extension, e.g. "Eksport tabeli dynamicznej.xlsx" when no title is sent.
				String filename = title + "." + extension;

				String size = request.getParameter("size");
				String path = request.getParameter("path");
				String checksum = request.getParameter("checksum");

				// Canonical paths are compared, so "tmp/excel1.xlsx" passes, while
				// "tmp/sub/a.xlsx" or a path that uses ".." to leave the directory fails.
				if(!isInTempDirectory(path, getTempServerDirectory(request))) {
					throw new IllegalArgumentException("Niedozwolona lokalizacja pliku: " + path);
				}

				// A missing file is not rejected by this check; the FileInputStream below then
				// throws FileNotFoundException, which also ends in 403. A null checksum for an
				// existing file throws NullPointerException, with the same result.
				if(checkIfFileExists(path) && !checksum.equals(getChecksum(path))) {
					throw new IllegalArgumentException("Niezgodna suma kontrolna pliku lub plik nie istnieje: " + path);
				}

				response.setHeader("Content-Disposition", getContentDisposition(filename));
				// Content-Length comes from the client's size value; a non-numeric value throws
				// NumberFormatException and gives 403.
				response.setContentLength(Integer.valueOf(size));
				response.setContentType(getContentType(extension));

				fileInputStream = new FileInputStream(path);
				ServletOutputStream servletOutputStream = response.getOutputStream();
				IOUtils.copy(fileInputStream, servletOutputStream);
				servletOutputStream.flush();
				// The input is closed before deletion; the finally block closes it again, which
				// closeQuietly tolerates.
				IOUtils.closeQuietly(fileInputStream);

				log.info("Usuwam plik: " + path);
				// Deleting the file makes each export downloadable once; a repeat request for the
				// same path fails and gets 403.
				Files.delete(Paths.get(path));
			}



		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Every failure, whether bad JSON, missing process data or I/O errors, gets the same
			// 403 status.
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		} finally {
			IOUtils.closeQuietly(fileStream);
			IOUtils.closeQuietly(fileInputStream);
		}


	}

	// tylko pliki bezpośrednio w katalogu tymczasowym, w którym powstają eksporty
	private boolean isInTempDirectory(String path, File tempDirectory) throws IOException {
		// This matches the default File.createTempFile uses with a null directory, for when the
		// servlet context provides no temp directory.
		File directory = tempDirectory != null ? tempDirectory : new File(System.getProperty("java.io.tmpdir"));
		// getCanonicalFile resolves ".." and symbolic links before the parent is taken, so only
		// the real location counts.
		File parent = new File(path).getCanonicalFile().getParentFile();
		return parent != null && parent.equals(directory.getCanonicalFile());
	}

	private Long getFileSize(String path) throws IOException {
		return Files.size(Paths.get(path));
	}

	private boolean checkIfFileExists(String path) {
		return Files.exists(Paths.get(path));
	}

	/**
	 * The stream is closed by try-with-resources; this hex digest is what the first request hands
	 * out and the second compares.
	 */
	private String getChecksum(String path) throws FileNotFoundException, IOException {
		try(FileInputStream stream = new FileInputStream(path)) {
			return DigestUtils.md2Hex(stream);
		}
	}

	private ByteArrayOutputStream createOutputExcelData(List<Map<String, Object>> data,
			Map<String, String> headerMappings, Map<String, String> types, String extension
			) throws IOException {
		// One sheet named "Arkusz 1" holds all parsed rows, with its mappings taken from
		// headerMappings.
		ExportSheetDefinition sheet = new ExportSheetDefinition("Arkusz 1", data);
		sheet.setMappings(headerMappings);
		sheet.setKeysSource(ExportSheetDefinition.KeysSource.MAPPING);

		Map<String, Class<?>> classes = convertTypes(types);

		// Each typed column gets the ValueWriter that ValueWriterResolver returns for its Java
		// class; columns without a type get none set here.
		for(String type : types.keySet()) {
			ValueWriter valueWriter = ValueWriterResolver.getInstance().resolve(classes.get(type));
			sheet.setValueWriter(type, valueWriter);
		}

		ExcelWriter writer = new ExcelWriter();
		
		// Only exactly "xls" selects XLS; any other value gives XLSX.
		if(extension.equals("xls")) {
			writer.setFormat(ExcelFormat.XLS);
		} else {
			writer.setFormat(ExcelFormat.XLSX);
		}

	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    writer.write(sheet, outputStream);

	    return outputStream;
	}

	/**
	 * The container stores its per-application temp directory as a File under this standard
	 * attribute; the result is null when the attribute is absent.
	 */
	private File getTempServerDirectory(HttpServletRequest req) {
		return (File) req.getSession().getServletContext().getAttribute("javax.servlet.context.tempdir");
	}

	private void convertDatesToStrings(List<Map<String, Object>> data, Map<String, String> headerMappings,
			Map<String, String> types) throws ParseException {
		// konwersja wartości tekstowych kolumn typu date na obiekty Date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Rows are changed in place: each non-blank "date" column value in yyyy-MM-dd form is
		// replaced by a Date, and blank values stay as they were. A non-string value makes the
		// cast throw, and a parse failure throws ParseException; both end in 403.
		for(Map<String, Object> map : data) {
			for(String key : headerMappings.keySet()) {
				if("date".equals(types.get(key)) && StringUtils.isNotBlank((String) map.get(key))) {
					Date value = sdf.parse((String) map.get(key));
					map.put(key, value );
				}
			}
		}
	}

	private String getContentDisposition(String filename) throws java.io.UnsupportedEncodingException {
		// UriUtils percent-encodes the name, e.g. "Raport 1.xlsx" becomes "Raport%201.xlsx", and
		// the same encoded value is written to both filename and filename*.
		String filenameEncoding = UriUtils.encode(filename, StandardCharsets.UTF_8.name());

		StringBuilder contentDisposition = new StringBuilder();
		contentDisposition.append("attachment;");
		contentDisposition.append(" filename=");
		contentDisposition.append(filenameEncoding);
		contentDisposition.append("; filename*=UTF-8''");
		contentDisposition.append(filenameEncoding);
		return contentDisposition.toString();
	}


	/**
	 * "integer" maps to Integer, "float" to Double and "date" to Date; any other type name maps to
	 * String.
	 */
	private Map<String, Class<?>> convertTypes(Map<String, String> types) {
		Map<String, Class<?>> exTypes = new HashMap<String, Class<?>>();

		for(String key : types.keySet()) {
			if(types.get(key).equals("integer")) {
				exTypes.put(key, Integer.class);
			} else if(types.get(key).equals("float")) {
				exTypes.put(key, Double.class);
			} else if(types.get(key).equals("date")) {
				exTypes.put(key, Date.class);
			} else {
				exTypes.put(key, String.class);
			}
		}

		return exTypes;
	}


	/**
	 * If the process definition id cannot be found, the map stays empty; then no column gets a
	 * value writer or date conversion, and the rows are written as parsed.
	 */
	private Map<String, String> getVariableTypes(Iterable<String> keySet,
			String processId) {

		Map<String, String> types = new HashMap<String, String>();

		String processDefId = null;
		try {
			processDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(processId);
		} catch (Exception e) {
			// nie udało się ustalić definicji procesu - typy pozostają nieznane
			return types;
		}

		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager()
				.getPackageByProcessDefinitionId(processDefId);
		WorkflowProcess wp = pack.getWorkflowProcess(processDefId);

		// Each mapping key is looked up as a variable id of the process, and its type is whatever
		// string SharkClientFunctions returns.
		for(String varId : keySet) {
			String type = SharkClientFunctions.getVarTypeForVarId(wp, varId);
			types.put(varId, type);
		}

		return types;

	}

	/**
	 * Expects a JSON array of objects, one per row, keyed by the same ids as headerMappings.
	 */
	private List<Map<String, Object>> readData(String sData) throws JsonParseException, JsonMappingException, IOException {
		log.info("sData: " + sData);
		ObjectMapper om = new ObjectMapper();
		List<Map<String, Object>> data = om.readValue(sData, new TypeReference<List<Map<String, Object>>>(){});

		return data;
	}


	/**
	 * Expects a JSON object of string to string; its keys also serve as variable ids for the type
	 * lookup and as row keys.
	 */
	private Map<String, String> readHeaderMappings(String sHeaderMappings) throws JsonParseException, JsonMappingException, IOException {
		log.info("headerMappings: " + sHeaderMappings);
		ObjectMapper om = new ObjectMapper();
		Map<String, String> map = om.readValue(sHeaderMappings, new TypeReference<Map<String, String>>(){});
		return map;
	}


	/**
	 * Same rule as the format choice: only exactly "xls" gets the legacy type.
	 */
	private String getContentType(String extension) {
		if(extension.equals("xls")) {
			return "application/vnd.ms-excel";
		} else {
			return "application/vnd.ms-excel.12";
		}
	}

	private List<String> readHeaders(String sHeaders) throws JsonParseException, JsonMappingException, IOException {
		log.info("headers: " + sHeaders);
		ObjectMapper om = new ObjectMapper();
		List<String> list = om.readValue(sHeaders, new TypeReference<List<String>>(){});
		return list;
	}

}
