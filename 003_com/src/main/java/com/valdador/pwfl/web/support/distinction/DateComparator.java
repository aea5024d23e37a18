/*
 * Evaluates a stored date condition against the variables of one row; the condition has three
 * fields: variable id, comparator key and date. It reuses the comparator list and form layout of
 * BasicComparator but with a date input. Date strings are either epoch milliseconds or text in
 * DateConstants.DATE_FORMAT, and a value containing a <CURRENT marker is first rewritten by
 * DateMarker. Being prototype-scoped, each lookup from the Spring context gets a new instance.
 */
package com.valdador.pwfl.web.support.distinction;

import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.DateMarker;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.constants.DateConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Klasa logiki komparatora datowego wyróżniania.
 *
 */
@Component("SystemDateDistinctionComparator")
@Scope("prototype")
public class DateComparator extends BasicComparator {

    private Logger log = Logger.getLogger(DateComparator.class);

	
	/**
	 * Shadows the parent's name field; getName is overridden so this message key is the one
	 * translated.
	 */
	private String name = "Datowy";
	
	@Override
	public String getName() {
		return MessageHelper.getMessage(this.name);
	}

    public boolean compare(List<AdvanceSearchResult.AdvanceVariable> values, List<Field> fields) {
		boolean result = false;
		
		try {
			String variableId = fields.get(0).getValue();
			String comp = fields.get(1).getValue();
			String value = fields.get(2).getValue();
			
			for (AdvanceSearchResult.AdvanceVariable variable: values) {
				// Only the first variable with the wanted name and a non-blank value is compared.
				// A blank condition value or no such variable leaves the result false.
				if (variable.getName().equals(variableId) && StringUtils.isNotBlank(variable.getValue()) && StringUtils.isNotBlank(value)) {
					result = getCompared(variable, comp, value);
					break;
				}
			}
		} catch (ParseException e) {
            String condition = fields.get(0).getValue() + " " + fields.get(1).getName() + " " + fields.get(2).getValue();
            log.error("Wystąpił błąd parsowania podczas wyróżniania wartości. Warunek '"+condition+"' zostaje pominięty.");
            log.error(e.getMessage(), e);
		}
		
		return result;
	}


    public List<Field> getFieldsDefinition(String viewId) {
		List<Field> fields = new ArrayList<Field>();
		
		ViewListField viewListField = new ViewListField(viewId);
		fields.add(viewListField);
		
		ListField listField = new ListField("comparators", "");
		// getBasicComparators reads the map filled by the parent's init, which Spring runs for
		// this bean too, so the same six keys are offered.
		listField.setValues(getBasicComparators());
		fields.add(listField);
		
		Field field = new Field(FieldType.DATE_FIELD.getType(), "datefield", MessageHelper.getMessage("Data"));
		fields.add(field);
		
		return fields;
	}
	
	
    private boolean getCompared(AdvanceSearchResult.AdvanceVariable variable, String comp, String value) throws ParseException {
		boolean result = false;
		
		if (value.contains("<CURRENT")) {
			DateMarker dateMarker = DateMarker.getDateMarkers(value);
			if (dateMarker != null) {
				value = value.replace(dateMarker.getOriginalValue(), dateMarker.getFormatedValue());
			}
		}
		
		result = dateCompare(variable, comp, value);
		
		return result;
	}

	
    private boolean dateCompare(AdvanceSearchResult.AdvanceVariable variable, String comp, String value) throws ParseException {
		boolean result = false;
		
		Calendar variableValue = getDate(variable.getValue());
		Calendar compValue = getDate(value);
		
		if ("eq".equals(comp)) {
			// Calendar.equals also compares calendar settings, but both sides come from
			// Calendar.getInstance() here, so this is equality to the millisecond.
			result = variableValue.equals(compValue);
		} else if ("lt".equals(comp)) {
			result = variableValue.before(compValue);
		} else if ("gt".equals(comp)) {
			result = variableValue.after(compValue);
		} else if ("le".equals(comp)) {
            result = variableValue.before(compValue) || variableValue.equals(compValue);
		} else if ("ge".equals(comp)) {
			result = variableValue.after(compValue) || variableValue.equals(compValue);
		} else if ("ne".equals(comp)) {
			result = !variableValue.equals(compValue);
		}
		
		return result;
	}

	
	private Calendar getDate(String sDate) throws ParseException {
		Calendar cDate = Calendar.getInstance();
		Date date = null;

        try {
            // A purely numeric string is taken as milliseconds since the epoch, so 0 means the
            // epoch instant itself. Anything else, including a number too large for a long, falls
            // to the text parser.
            long lDate = Long.valueOf(sDate);
            date = new Date(lDate);
        } catch (NumberFormatException e) {
            date = new SimpleDateFormat(DateConstants.DATE_FORMAT, Locale.ROOT).parse(sDate);
        }
        cDate.setTime(date);
		
		return cDate;
	}
	


}
