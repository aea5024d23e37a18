/*
 * Builds an .xls workbook from delimited table text in one request and serves it for download in a
 * later request, keyed by process id. With action=create, strData is split into rows and cells,
 * the first row is written as styled headers, and the bytes are stored in the static bosMap under
 * processid. The reply is a JSON store carrying the success flag. With action=show, the stored
 * bytes for that processid are taken, removed from the map and streamed as an attachment. The
 * calls must come in that order with the same processid; a show with no stored entry writes
 * nothing.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.util.Tools;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.log4j.Logger;

public class LoadDynamicTableDataToXls extends HttpServlet {
	public static Logger log = Logger.getLogger(LoadDynamicTableDataToXls.class);

	private static final long serialVersionUID = 1L;
	/**
	 * This map is shared by all requests and threads, and synchronizedMap guards each single put,
	 * get or remove. An entry lives from create until a show with the same key removes it. A
	 * second create with that key replaces the earlier bytes.
	 */
	public static Map<String, ByteArrayOutputStream> bosMap = Collections.synchronizedMap(new HashMap<String, ByteArrayOutputStream>());

	@Override
	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.trace("************************* LoadDynamicTableDataToXls Servlet ********************");

		String strData = request.getParameter("strData");
		String action = request.getParameter("action");
		String processid = request.getParameter("processid");
		String docName = request.getParameter("docName");

		log.info("Dane z tabeli: " + strData);
		if (strData != null) strData = URLDecoder.decode(strData, "UTF-8");
		log.info("Dane z tabeli odkodowane: " + strData);
		log.info("Action: " + action);
		log.info("Processid: " + processid);
		log.info("docName: " + docName);
		//Akcja tworzenia dokumentu
		if ("create".equals(action)) {
			log.info("Tworzenie dokumentu " + docName);
			PrintWriter printWriter = null;

			JsonStore jsonStore = null;
			GsonCustomUtils gsonCustomUtils = null;
			boolean bSuccess = false;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				WritableWorkbook w = Workbook.createWorkbook(bos);
				// The single sheet takes docName as its name and sits at index 0.
				WritableSheet s = w.createSheet(docName, 0);

				WritableFont times12font = new WritableFont(
						WritableFont.TIMES, 12);
				times12font.setBoldStyle(WritableFont.BOLD);
				times12font.setColour(Colour.WHITE);

				WritableCellFormat times12format = new WritableCellFormat(
						times12font);
				times12format.setAlignment(Alignment.CENTRE);

				times12format.setBackground(Colour.BLUE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				// Autosize is set only for columns that have a cell in the first row.
				CellView cellView = new CellView();
				cellView.setAutosize(true);

				// For example, "Name<col>Age<row>Ann<col>30" gives header cells [Name, Age] and a
				// data row [Ann, 30]. Every cell is a text Label, so numbers stay strings.
				// String.split drops trailing empty pieces, so "a<col>" yields one cell.
				String rows[] = strData.split("<row>");
				for (int i = 0; i < rows.length; i++) {
					String colsRec[] = rows[i].split("<col>");
					for (int j = 0; j < colsRec.length; j++) {
						if (i == 0) {
							s.addCell(new Label(j, i, colsRec[j],
									times12format));
							s.setColumnView(j, cellView);
						} else {
							s.addCell(new Label(j, i, colsRec[j]));
						}

					}
				}
				// The workbook must be written and closed before the buffer holds the full file.
				// Only then is it stored and success set.
				w.write();
				w.close();
				bosMap.put(processid, bos);
				bSuccess = true;
			} catch (Exception e) {
				// The finally block still runs before this exception leaves, so a JSON reply with
				// success false is attempted first.
				throw new ServletException("Exception in Excel gen Servlet", e);
			} finally {
				try {
					if (bos != null) {
						// Closing a ByteArrayOutputStream has no effect on its contents, so the
						// buffer stored in bosMap stays readable for show.
						bos.close();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}

				try {
					jsonStore = new JsonStore();
					jsonStore.setSuccess(bSuccess);
					gsonCustomUtils = new GsonCustomUtils();
					String sJsonData = gsonCustomUtils
							.getJsonForExtJsonStore(jsonStore);
					response.setContentType("application/json;charset=UTF-8");
					printWriter = response.getWriter();
					printWriter.print(sJsonData);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				if (printWriter != null) {
					printWriter.close();
				}// - zamkniecie strumienia
			}// - finally
		}// - create
		//Akcja pobierania dokumentu
		if ("show".equals(action)) {
			log.info("Pobieranie dokumentu " + docName);
			ByteArrayOutputStream bos = bosMap.get(processid);
			if (bos != null) {
				ServletOutputStream op = null;
				try {
					// The entry is removed as soon as it is taken, so each create is downloadable
					// once. A repeated show finds nothing and writes nothing.
					bosMap.remove(processid);
					op = response.getOutputStream();
					// A missing name, or the literal "undefined" sent by the client, falls back to
					// a fixed default file name.
					if (Tools.isNullOrEmpty(docName) || docName.equalsIgnoreCase("undefined")) {
						docName = "Dane z tabeli dynamicznej";
					}
					response.setContentType("application/ms-excel");
					// The declared length equals the buffer size, which matches the number of
					// bytes written below.
					response.setContentLength(bos.size());
					// Control characters, double quotes and backslashes in the name become
					// underscores so the quoted filename stays well-formed. ".xls" is appended.
					response.setHeader("Content-Disposition",
							"attachment; filename=\"" + docName.replaceAll("[\\p{Cntrl}\"\\\\]", "_") + ".xls\"");
					// Write out the spreadsheet
					byte bosArray[] = bos.toByteArray();
					for (int i = 0; i < bos.size(); i++) {
						op.write(bosArray[i]);
					}
					op.flush();
				} catch (Exception e) {
					throw new ServletException("Exception in Excel gen Servlet", e);
				} finally {
					try {
						if (bos != null) {
							bos.close();
							bosMap.remove(processid);
						}
						if (op != null) {
							op.close();
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		}// - if show
	}// - doPost
}
