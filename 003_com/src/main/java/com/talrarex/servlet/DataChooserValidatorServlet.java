/*
 * Validates a batch of data chooser entries sent as JSON and answers in plain text: "_OK_" when
 * every entry passes, otherwise an error message. The "variables" parameter is parsed as an outer
 * array whose first two elements are arrays of objects. Both are flattened into one list and
 * checked in order by a single DataChooserValidator. The first failure stops the loop and selects
 * the message. Any exception, including malformed JSON, is answered as a failure.
 */
package com.talrarex.servlet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrarex.i18n.I18N;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.dcValidator.DataChooserToValidate;
import com.talrarex.util.dcValidator.DataChooserValidator;
import com.talrarex.util.dcValidator.DcValidationError;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;

public class DataChooserValidatorServlet extends HttpServlet {

	private static Logger log = Logger
			.getLogger(DataChooserValidatorServlet.class);

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String message = "";
		boolean check = false;
		I18N oMessage = new I18N(req);
		JsonParser parser = new JsonParser();

		try {
			String variables = req.getParameter("variables");
			Object obj = parser.parse(variables);

			JsonArray jsArray = (JsonArray) obj;
			// Entries from both inner arrays are gathered here in request order, with first-array
			// entries before second-array ones.
			ArrayList<DataChooserToValidate> DCs = new ArrayList<DataChooserToValidate>();

			// convert my json string to arrayList of ordinary DC's record 1st
			JsonArray singleDCs = new JsonArray();
			// JsonArray.get throws IndexOutOfBoundsException for a missing index rather than
			// returning null, so the array needs its first element.
			if (jsArray.get(0) != null) {
				JsonElement jo = jsArray.get(0);
				if (!jo.isJsonNull()) {
					singleDCs = (JsonArray) jo;
				}

				for (JsonElement DC : singleDCs) {
					DataChooserToValidate dataChooserToValidate = new DataChooserToValidate(
							(JsonObject) DC);
					DCs.add(dataChooserToValidate);
				}
			}
			// convert my json string to arrayList of ordinary DC's record 2nd
			// dimmension
			if (jsArray.size() > 1 && jsArray.get(1) != null) {
				JsonElement jo = jsArray.get(1);
				singleDCs = new JsonArray();
				if (!jo.isJsonNull()) {
					// When the second element is JSON null, singleDCs is left empty.
					singleDCs = (JsonArray) jo;
				}

				for (JsonElement DC : singleDCs) {
					DataChooserToValidate dataChooserToValidate = new DataChooserToValidate(
							(JsonObject) DC);
					DCs.add(dataChooserToValidate);
				}
			}
			DataChooserValidator dcval = null;

			// Starts true, so a request with no entries at all is answered with "_OK_".
			check = true;
			String procDefId = null;
			DataChooserToValidate dc = null;
			Iterator<DataChooserToValidate> iterator = DCs.iterator();
			while (iterator.hasNext()) {
				dc = iterator.next();
				// The process definition id and the validator come from the first entry only and
				// are reused for every later entry, so all entries in one request are validated
				// against that process and activity.
				if (procDefId == null){
					procDefId = SharkFunctions.getProcessDefId(dc.getProcessId());
					
				}
				if (dcval == null) {
					dcval = new DataChooserValidator(dc.getProcessId(), dc.getActivityId());
				}
				log.debug("Waliduje DC o nazwie: "+dc.getName());
				check = dcval.validateDataChooser(dc);
				if (!check) {
					break;
				}
			}

			// After the break, dc still holds the failing entry, and its kind chooses between the
			// row-aware variable-set message and the plain message.
			if (!check) {
				DcValidationError error = dcval.getValidationError();
				if (error != null){
					if (dc.isVariableSetDC()) {
						message = error.getVariableSetMessage(procDefId, dc.getVariableSetTitle(), dc.getRowNr());
					} else {
						message = error.getMessage(procDefId);
					}
				}
				
			}
		} catch (Exception e) {
			// An exception leaves message as it was, normally empty, so the generic localized text
			// below is sent.
			check = false;
			log.error(e.getMessage(), e);
		}
		// Applies both to exceptions and to a failed validation for which the validator gave no
		// error object.
		if (StringUtils.isEmpty(message)) {
			message = oMessage.getString("Lista_rozwijana")
					+ " "
					+ oMessage.getString("posiada_nieprawidlowa_wartosc") + "!";
		}
		PrintWriter pw = resp.getWriter();
		if (check) {
			pw.print("_OK_");
		} else {
			pw.print(message);
		}
	}

}
