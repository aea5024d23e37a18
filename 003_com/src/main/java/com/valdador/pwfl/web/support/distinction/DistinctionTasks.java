/*
 * Converts stored value-distinction rows from the older form, one or two raw bound values, into
 * the JSON list of ConditionDto that the comparators read. It runs as an advanced task that cannot
 * be cancelled. Each row whose first value already parses as such a list is left as it is. Every
 * other row is either rewritten with one eq condition or a ge and le pair, or deleted when a bound
 * is missing. The comparator keys written here must match the keys in the comparators' map.
 */
package com.valdador.pwfl.web.support.distinction;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.util.DateMarker;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.constants.DateConstants;
import com.valdador.pwfl.web.dto.useraccount.ConditionDto;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.jfree.util.Log;
import org.springframework.util.StringUtils;

public class DistinctionTasks {
    private static final String BASIC = "SystemBasicDistinctionComparator";
    private static final String DATE = "SystemDateDistinctionComparator";

    private static ObjectMapper mapper = new ObjectMapper();
    private static ObjectWriter ow = mapper.writer();

    @AdvancedTask(
            name = "Konwertowanie_wyroznien_wartosci",
            description = "Konwertowanie_wyroznien_wartosci",
            category = "System",
            cancelable = false,
            translator = AdvancedTask.Translator.I18N
    )
    public static void convertOldDistinctionValues() {
        List<VariableDistinguishTable> distinctions = VariableDistinguishDB.getAllVariablesDistinguish(null);
        for (VariableDistinguishTable distinction: distinctions) {
            String value = distinction.getVariableValue();

            try {
                // The parse is only a test: any failure, whatever its cause, sends the row to
                // conversion, so running the task again skips rows it has already converted.
                mapper.readValue(value, TypeFactory.defaultInstance().constructCollectionType(List.class, ConditionDto.class));
            } catch (Exception e) {
                convertValues(distinction);
            }
        }

    }

    private static void convertValues(VariableDistinguishTable distinction) {
        try{
            String value1 = distinction.getVariableValue();
            String value2 = distinction.getVariableValue2();

            List<ConditionDto> conditions = new ArrayList<>();
            // A row missing either bound is deleted rather than converted.
            if (StringUtils.hasText(value1) && StringUtils.hasText(value2)) {
                // Bounds naming the same day or value become a single "eq" condition; others become
                // a range of "ge" lower and "le" upper conditions (a year-month pair covers its
                // months from the first day to the last).
                if (toDay(value1, false).equals(toDay(value2, true))) {
                    if (isDate(value1)) {
                        conditions.add(getDateCondition(distinction, value1, "=", "eq"));
                    } else {
                        conditions.add(getBasicCondition(distinction, value1, "=", "eq"));
                    }
                } else {
                    // Date conditions need both bounds to look like dates. One date and one plain
                    // value, or two non-dates such as 5 and 9, yield basic conditions, here ge 5
                    // and le 9.
                    if (isDate(value1) && isDate(value2)) {
                        conditions.add(getDateCondition(distinction, value1, ">=", "ge"));
                        conditions.add(getDateCondition(distinction, value2, "<=", "le"));
                    } else {
                        conditions.add(getBasicCondition(distinction, value1, ">=", "ge"));
                        conditions.add(getBasicCondition(distinction, value2, "<=", "le"));
                    }
                }

                // The second column is cleared and the JSON replaces the first one, which lets the
                // readValue test in the task pass on a rerun.
                distinction.setVariableValue2(null);
                String jsonConditions = ow.writeValueAsString(conditions);
                distinction.setVariableValue(jsonConditions);
                VariableDistinguishDB.changeVariableDistinguish(distinction);
            } else {
                VariableDistinguishDB.deleteVariableDistinguish(distinction);
            }

        } catch (JsonProcessingException e) {
            Log.error(e.getMessage(), e);
        }
    }

    private static ConditionDto getDateCondition(VariableDistinguishTable distinction, String value, String compName, String compValue) {
        ConditionDto condition = new ConditionDto();
        condition.setType(DATE);
        List<Field> fields = new ArrayList<>();

        // Field order and roles follow what the comparators read. The value at index 0 is the
        // variable id, the value at index 1 is the comparator key with its symbol as name, and the
        // value at index 2 is the bound.
        Field field = new Field(FieldType.VIEW_LIST.getType(), "viewList", distinction.getVariableName());
        field.setValue(distinction.getVariableId());
        fields.add(field);

        field = new Field(FieldType.CUSTOM_LIST.getType(), "comparators", compName);
        field.setValue(compValue);
        fields.add(field);

        field = new Field(FieldType.DATE_FIELD.getType(), "datefield", MessageHelper.getMessage("Data"));
        // Only the le bound of a year-month value is moved to the month's last day; ge and eq use
        // its first day.
        field.setValue(toDay(value, "le".equals(compValue)));
        fields.add(field);

        condition.setFields(fields);

        return condition;
    }

    private static ConditionDto getBasicCondition(VariableDistinguishTable distinction, String value, String compName, String compValue) {
        ConditionDto condition = new ConditionDto();
        condition.setType(DistinctionTasks.BASIC);
        List<Field> fields = new ArrayList<>();

        Field field = new Field(FieldType.VIEW_LIST.getType(), "viewList", distinction.getVariableName());
        field.setValue(distinction.getVariableId());
        fields.add(field);

        field = new Field(FieldType.CUSTOM_LIST.getType(), "comparators", compName);
        field.setValue(compValue);
        fields.add(field);

        field = new Field(FieldType.TEXT_FIELD.getType(), "textfield", MessageHelper.getMessage("Wartosc"));
        field.setValue(value);
        fields.add(field);

        condition.setFields(fields);

        return condition;
    }

    /**
     * DateComparator reads a day (DateConstants.DATE_FORMAT), so a value in year-month form gives
     * the first day of its month, or the last one for an upper bound; any other value is returned
     * as it is.
     */
    private static String toDay(String value, boolean upper) {
        try {
            Date month = DateUtils.parseDate(value, new String[] {DateConstants.YEAR_MONTH_FORMAT});
            // addMonths then addDays(-1) gives the last day of the month whatever its length, for
            // example the 28th or 29th for February.
            return DateFormatUtils.format(upper ? DateUtils.addDays(DateUtils.addMonths(month, 1), -1) : month, DateConstants.DATE_FORMAT);
        } catch (ParseException e) {
            return value;
        }
    }

    /**
     * Accepts a value that parses with any of the four patterns, and otherwise only one that
     * DateMarker recognizes.
     */
    private static boolean isDate(String value) {
        try {
            String[] datePatterns = {DateConstants.DATE_TIME_FORMAT, DateConstants.DATE_TIME_SHORT_FORMAT, DateConstants.DATE_FORMAT, DateConstants.YEAR_MONTH_FORMAT};
            DateUtils.parseDate(value, datePatterns);
        } catch (ParseException e) {
            DateMarker dateMarker = DateMarker.getDateMarkers(value);
            if (dateMarker == null) {
                return false;
            }
        }
        return true;
    }
}
