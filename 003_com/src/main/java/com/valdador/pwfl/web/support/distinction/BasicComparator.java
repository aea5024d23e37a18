package com.valdador.pwfl.web.support.distinction;

import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.Tools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Klasa logiki komparatora podstawowego wyróżniania.
 *
 * @TODO: w DistinctionTasks (getDateCondition, getBasicCondition) istnieje zależność od id komparatorów. W razie zmiany id komparatorów wymagana zmiana.
 */
@Component("SystemBasicDistinctionComparator")
@Scope("prototype")
public class BasicComparator extends AbstractComparator {
    private Logger log = Logger.getLogger(BasicComparator.class);

    /**
     * Message key passed to MessageHelper; the displayed name is the translated message.
     */
    private String name = "Podstawowy"; //nazwa komparatora

    /**
     * LinkedHashMap keeps insertion order, so the comparator list in the UI appears in the order
     * put in init.
     */
    private HashMap<String, String> comparators = new LinkedHashMap<String, String>(); //mapa dostępnych komparatorów
    
    /**
     * Uzupełnienie listy komparatorów.
     */
    @PostConstruct
    void init() {
        comparators.put("eq", "=");
        comparators.put("lt", "<");
        comparators.put("gt", ">");
        comparators.put("le", "<=");
        comparators.put("ge", ">=");
        comparators.put("ne", "<>");
    }
    
    @Override
    public String getName() {
        return MessageHelper.getMessage(this.name);
    }
    
    /**
     * Porównywanie wartości zmiennej wskazanej w warunku z wartością podaną w warunku
     * @param values - wartości wszystkich pól
     * @param fields - definicja pól
     * @return
     */
    @Override
    public boolean compare(List<AdvanceSearchResult.AdvanceVariable> values, List<Field> fields) {
        boolean result = false;
        
        try {
            String variableId = fields.get(0).getValue();
            String comp = fields.get(1).getValue();
            String value = fields.get(2).getValue();
            
            for (AdvanceSearchResult.AdvanceVariable variable: values) {
                if (variable.getName().equals(variableId)) {
                    result = getCompared(variable, comp, value);
                    break;
                }
            }
        } catch (NumberFormatException e) {
            // Uses the comparator field's display name (e.g. "<=") rather than its key in the
            // logged condition.
            String condition = fields.get(0).getValue() + " " + fields.get(1).getName() + " " + fields.get(2).getValue();
            log.error("Wystąpił błąd parsowania podczas wyróżniania wartości. Warunek '"+condition+"' zostaje pominięty.");
            log.error(e.getMessage(), e);
        }
        
        
        return result;
    }
    
    /**
     * Pobiera i tworzy wyświetlane opierając się o pola list.
     * @param fields
     * @return
     */
    @Override
    public String getConditionToDisplay(List<Field> fields) {
        String conditionToDisplay = fields.get(0).getName() + " ";
        conditionToDisplay += fields.get(1).getName() + " ";
        conditionToDisplay += fields.get(2).getValue();
        
        return conditionToDisplay;
    }
    
    /**
     * Defincja pól wyświetlaych dla definicji komparatora.
     * Szablon definiuje:
     * - 1 pole: lista zmiennych, których wartość ma być porównana
     * - 2 pole: lista komparatorów
     * - 3 pole: wartość przekazywana do komparatora
     * @return
     */
    @Override
    public List<Field> getFieldsDefinition(String viewId) {
        List<Field> fields = new ArrayList<>();
        
        ViewListField viewListField = new ViewListField(viewId);
        fields.add(viewListField);
        
        ListField listField = new ListField("comparators", "");
        listField.setValues(getBasicComparators());
        fields.add(listField);
        
        Field field = new Field(FieldType.TEXT_FIELD.getType(), "textfield", MessageHelper.getMessage("Wartosc"));
        fields.add(field);
        
        return fields;
    }

    /**
     * Pobiera wartości list dla podstawowych porównywaczy.
     * 
     * @return
     */
    protected List<ListValue> getBasicComparators() {
        List<ListValue> values = new ArrayList<>();
        
        for (String key: comparators.keySet()) {
            values.add(new ListValue(key, comparators.get(key)));
        }
        
        return values;
    }
    
    /**
     * W zależności od wartości wartość porównywana jest numerycznie lub symbolicznie.
     * @param variable
     * @param comp
     * @param value
     * @return
     * @throws NumberFormatException
     */
    private boolean getCompared(AdvanceSearchResult.AdvanceVariable variable, String comp, String value) throws NumberFormatException {
        boolean result = false;
        
        // The typed value decides the mode: a numeric value gives a numeric comparison, anything
        // else a string comparison.
        Class<?> oValue = Tools.getStringNumericType(value);
        if (oValue == null) {
            result = stringCompare(variable, comp, value);
        } else {
            result = numberCompare(variable, comp, value);
        }
        
        return result;
    }

    /**
     * Porównuje 2 wartości numeryczne.
     * @param variable
     * @param comp
     * @param value
     * @return
     * @throws NumberFormatException
     */
    private boolean numberCompare(AdvanceSearchResult.AdvanceVariable variable, String comp, String value) throws NumberFormatException {
        boolean result = false;
        
        // A blank variable value never matches in numeric mode, not even for "ne".
        if (StringUtils.isNotBlank(variable.getValue()) && StringUtils.isNotBlank(value)) {
            // A non-numeric variable value throws NumberFormatException here, which compare
            // catches.
            double variableValue = Double.valueOf(variable.getValue());
            double compValue = Double.valueOf(value);
            
            if ("eq".equals(comp)) {
                result = (variableValue == compValue);
            } else if ("lt".equals(comp)) {
                result = (variableValue < compValue);
            } else if ("gt".equals(comp)) {
                result = (variableValue > compValue);
            } else if ("le".equals(comp)) {
                result = (variableValue <= compValue);
            } else if ("ge".equals(comp)) {
                result = (variableValue >= compValue);
            } else if ("ne".equals(comp)) {
                result = (variableValue != compValue);
            } 
        }
        
        return result;
    }

    /**
     * Porównuje 2 wartości symboliczne.
     * @param variable
     * @param comp
     * @param value
     * @return
     */
    private boolean stringCompare(AdvanceSearchResult.AdvanceVariable variable, String comp, String value) {
        boolean result = false;
        
        String variableValue = variable.getValue();
        
        if (variableValue == null) {
            // A null variable value never matches, as in numeric mode.
            result = false;
        } else if ("eq".equals(comp)) {
            result = variableValue.equals(value);
        } else if ("lt".equals(comp) || "le".equals(comp)) {
            result = value.contains(variableValue);
        } else if ("gt".equals(comp) || "ge".equals(comp)) {
            result = variableValue.contains(value);
        } else if ("ne".equals(comp)) {
            result = !variableValue.equals(value);
        } 
        
        return result;
    }

}
