/*
 * Runs predefined queries through DBSynchronizingService and either returns the rows as maps or
 * writes the returned columns into workflow variables. executeQueryAndSetVariables gets a multimap
 * from column key to every value in that column, then for each key finds the variable whose id
 * equals the lower-cased key and picks how to store the values. Array variables take all values,
 * while non-array variables take the single value or, when several come back, follow the
 * multiple-values method "block", "unique" or "first". Values are converted to the variable's type
 * with DataConverter before being set.
 */
package com.valdador.cuf.common.db;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.utils.DataConverter;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.NoResultException;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Component
public class PredefinedQueryExecutor {

    @Autowired
    DBSynchronizingService dbeService;

    private static final Logger log = LoggerFactory.getLogger(PredefinedQueryExecutor.class);

    public void executeQueryAndSetVariables(ActivityContextMap activityContext, String database, String queryTable, String queryName, String[] queryParams,
            Variable[] targetVariables, String multipleValuesHandlingMethod, Boolean overwrite) {
        // Execute the query
        ListMultimap<String, Object> returnedDbData =
            dbeService.getRecordsReturnedByQuery(database, queryName, queryTable, queryParams, activityContext);

        // Every returned column needs a matching target variable; the first unmatched key throws
        // and ends the loop, leaving variables handled before it already set.
        for (String key : returnedDbData.keySet()) {
            setValuesToProcessVariables(key, returnedDbData, targetVariables, multipleValuesHandlingMethod, overwrite);
        }
    }

    /**
     * Returns the rows untouched through the service's NEW method and sets no variables.
     */
    public List<Map<String, Object>> executeQueryAndReturnData(String database, String queryTable, String queryName, String[] queryParams) {
        return dbeService.getRecordsReturnedByQueryNEW(database, queryName, queryTable, queryParams);
    }

    private void setValuesToProcessVariables(String key, ListMultimap<String, Object> returnedDbData, Variable[] targetVariables, String multipleValuesHandlingMethod,
            Boolean overwrite) {
        List<Object> returnedValues = returnedDbData.get(key);

        if (returnedValues == null) {
            throw new NoResultException("Nie znaleziono kolumny o kluczu: " + key + " w tabeli z zapytania!");
        }

        // Get the respective variable
        Variable respectiveVariable = getRespectiveVariable(targetVariables, key.toLowerCase());

        // If the variable is of array type - collect everything and run setValue
        if (respectiveVariable.isArray()) {
            setArrayValues(returnedValues, respectiveVariable, overwrite);
        } else {
            // If given column contains more than one result and variable associated with it is not of array type
            // we have to either check the specified multi value handling method
            if (returnedValues.size() > 1) {
                handleMultipleValuesForNonArrayVariable(returnedValues, respectiveVariable, multipleValuesHandlingMethod);
            } else { // Or, as is the most usual scenario: get the first element
                setOrdinaryValue(returnedValues, respectiveVariable);
            }
        }

    }

    /**
     * The comparison is exact against the lower-cased key, so column "Name" looks for id "name"
     * and a variable id with capitals never matches; no match throws NoResultException.
     */
    private Variable getRespectiveVariable(Variable[] targetVariables, String key) {
        for (Variable variable : targetVariables) {
            if (variable.getId().equals(key)) {
                return variable;
            }
        }
        throw new NoResultException("Nie znaleziono zmiennej o id: " + key);
    }

    private void setOrdinaryValue(List<Object> returnedValues, Variable respectiveVariable) {
        log.debug("*** Attempting to set variable {}", respectiveVariable.getId());
        // Only the first value is used; a null value is stored as null without calling the
        // converter.
        Object value = (returnedValues.get(0) == null) ? null : DataConverter.convertObject(returnedValues.get(0), respectiveVariable.getType());
        log.debug("with value: {}", value);
        respectiveVariable.setValue(value);
    }

    /**
     * Converted values replace the array when overwrite is true; when false they follow the
     * current contents, so [a, b] plus returned [c] gives [a, b, c].
     */
    private void setArrayValues(List<Object> returnedValues, Variable respectiveVariable, Boolean overwrite) {
        Type<?> type = respectiveVariable.getType();
        Object[] result = DataConverter.convertArray(returnedValues.toArray(), type);

        if (!overwrite) {
            result = ArrayUtils.addAll((Object[]) respectiveVariable.getValue(), result);
        }

        respectiveVariable.setValue(result);
    }

    private void handleMultipleValuesForNonArrayVariable(List<Object> returnedValues, Variable respectiveVariable, String multipleValuesHandlingMethod) {
        Type<?> type = respectiveVariable.getType();
        log.debug("Multiple values handling method: {}", multipleValuesHandlingMethod);
        // A missing, empty or blank method counts as block; every method name is compared
        // case-insensitively.
        if (!StringUtils.hasText(multipleValuesHandlingMethod) || multipleValuesHandlingMethod.equalsIgnoreCase("block")) { // Block
            throw new RuntimeException("Cannot add multiple values to a non-array variable with multiple value handling unspecified or set to BLOCK!");
        } else if (multipleValuesHandlingMethod.equalsIgnoreCase("unique")) { // Return unique (usually with variables
                                                                              // of string type)
            Assert.isTrue(type == Types.STRING,
                    "Cannot add multiple values to a non-array variable which is also of a different type than string!");
            // Unique joining is only allowed for STRING variables; Assert throws
            // IllegalArgumentException for any other type.
            setMultipleValuesToStringVariable(respectiveVariable, returnedValues);
        } else if (multipleValuesHandlingMethod.equalsIgnoreCase("first")) {
            setOrdinaryValue(returnedValues, respectiveVariable);
        } else {
            throw new RuntimeException("Incorrect multiple values handling method specified!");
        }

    }

    /**
     * Joins the distinct string forms with semicolons in first-seen order, so "a", "b", "a" gives
     * "a;b".
     */
    private void setMultipleValuesToStringVariable(Variable respectiveVariable, List<Object> returnedValues) {
        Type<String> stringType = Types.STRING;
        StringBuilder sb = new StringBuilder();
        Set<String> valuesSet = new HashSet<String>();
        for (Object returnedValue : returnedValues) {
            String stringValue = stringType.read(returnedValue);
            if (!valuesSet.contains(stringValue)) {
                valuesSet.add(stringValue);
                sb.append(stringValue).append(";");
            }
        }
        // The substring cuts off the trailing separator; callers reach this only with more than
        // one value, so the builder is never empty here.
        respectiveVariable.setValue(sb.substring(0, sb.length() - 1));
    }
}
