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
import java.util.List;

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
        // Rows whose value already parses as a JSON list of ConditionDto are left alone, so the
        // task can be run again without converting twice.
        List<VariableDistinguishTable> distinctions = VariableDistinguishDB.getAllVariablesDistinguish(null);
        for (VariableDistinguishTable distinction: distinctions) {
            String value = distinction.getVariableValue();

            try {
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
            // Rows with either bound empty are deleted rather than converted.
            if (StringUtils.hasText(value1) && StringUtils.hasText(value2)) {
                // Equal bounds become a single "eq" condition; different bounds become a range of
                // "ge" lower and "le" upper conditions.
                if (value1.equals(value2)) {
                    if (isDate(value1)) {
                        conditions.add(getDateCondition(distinction, value1, "=", "eq"));
                    } else {
                        conditions.add(getBasicCondition(distinction, value1, "=", "eq"));
                    }
                } else {
                    // Date conditions are used only when both bounds parse as dates; otherwise
                    // both become basic conditions.
                    if (isDate(value1) && isDate(value2)) {
                        conditions.add(getDateCondition(distinction, value1, ">=", "ge"));
                        conditions.add(getDateCondition(distinction, value2, "<=", "le"));
                    } else {
                        conditions.add(getBasicCondition(distinction, value1, ">=", "ge"));
                        conditions.add(getBasicCondition(distinction, value2, "<=", "le"));
                    }
                }

                // The second value is cleared because the whole condition list now lives as JSON
                // in the first value.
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

    /**
     * Builds the same three-field layout that DateComparator.getFieldsDefinition produces, so
     * converted rows open in its editor.
     */
    private static ConditionDto getDateCondition(VariableDistinguishTable distinction, String value, String compName, String compValue) {
        ConditionDto condition = new ConditionDto();
        condition.setType(DATE);
        List<Field> fields = new ArrayList<>();

        Field field = new Field(FieldType.VIEW_LIST.getType(), "viewList", distinction.getVariableName());
        field.setValue(distinction.getVariableId());
        fields.add(field);

        field = new Field(FieldType.CUSTOM_LIST.getType(), "comparators", compName);
        field.setValue(compValue);
        fields.add(field);

        field = new Field(FieldType.DATE_FIELD.getType(), "datefield", MessageHelper.getMessage("Data"));
        field.setValue(value);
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
     * A value counts as a date if it matches one of the four DateConstants patterns or is
     * recognised by DateMarker.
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
