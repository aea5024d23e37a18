/*
 * Runs each table form action script on a small JSON form state for one event and compares the
 * resulting state with an expected JSON. actions supplies the cases. Each case gives the action's
 * class name relative to com.valdador.cuf.common, a state with ' for ", an event such as load,
 * rowadd:t, change:x[i] or click:button, and space-separated key=value parameters. assertSubset
 * then walks the expected JSON, so only the fields it names must match.
 */
package com.valdador.cuf.common.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.form.FormState;

import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The scripts of the table form actions of 010 (class names in com.valdador.cuf.common): each on a small
 * form state with an empty or odd cell among its rows, for one event; the state after must hold what
 * is expected (JSON written with ' for "; only the parts named are compared).
 */
class TableFormActionsTest {

    /** A table t of three rows (one with empty cells) and the given further variables. */
    private static String items(String more) {
        // Each column of t is a variable holding one value per row. Row 1 has a null price and
        // note, and its qty of 3.5 is a decimal. more is inserted inside the variables object, so
        // it must begin with a comma.
        return "{'tables':{'t':['code','qty','price','note']},'variables':{'code':['A','B','A'],'qty':[1,2,3.5],"
                + "'price':[1.5,null,2],'note':['x',null,'y']" + more + "}}";
    }

    private static Arguments of(String action, String state, String event, String parameters, String expected) {
        // Parameters are split on single spaces, so no value may contain a space. An empty string
        // gives no parameters rather than the one empty entry that split would return.
        return Arguments.of(action, state, event, parameters.isEmpty() ? new String[0] : parameters.split(" "), expected);
    }

    static Stream<Arguments> actions() {
        // Worked cases. CalculateColumns multiplies qty by price after setToZero turns the null
        // price into 0: 1×1.5=1.5, 2×0=0, 3.5×2=7. DeleteSelected removes rows 0 and 2, whose pick
        // is true. LeftAction caps taken 7 to left 2 on row 1. MergeRows sums the two A rows to
        // 1+3.5=4.5 and joins their notes as 'x, y'. In MergeRowsExtended the B rows sum to 2,
        // fail #mergedSum>3 and stay apart. MergeWithRowAdd adds to s: 10+1+3.5=14.5. SumColumn
        // reads '2,25' as 2.25, skips null and 'x', and gets 3.75.
        return Stream.of(
                of("appearance.actions.HideRows", items(""), "load", "column=code value=A", "{'hidden':['t[0]','t[2]']}"),
                of("table.actions.BlockColumnEdit", items(""), "rowadd:t", "columns=qty;note",
                        "{'blocked':['qty','note'],'variables':{'qty':[1,2,3.5,null]}}"),
                of("table.actions.CalculateColumns", items(""), "load",
                        "columns=qty;price calcType=* resultColumn=note initialize=true setToZero=price",
                        "{'variables':{'note':[1.5,0,7],'price':[1.5,0,2]}}"),
                of("table.actions.CheckBoxColumn", "{'tables':{'t':['pick','name']},'variables':{'pick':['true',null,'tak','0'],"
                        + "'name':['a','b','c','d']}}", "change:pick[1]", "column=pick", "{'variables':{'pick':[true,false,true,false]}}"),
                of("table.actions.ClearTable", items(",'other':'x'"), "load", "", "{'variables':{'code':[],'note':[],'other':'x'}}"),
                of("table.actions.ClearTableOnChange", items(",'kind':'B'"), "change:kind", "expectedValue=B tableId=t",
                        "{'variables':{'code':[],'qty':[],'kind':'B'}}"),
                of("table.actions.ColumnsProduct", items(""), "change:qty[1]", "columns=qty;price resultColumn=note",
                        "{'variables':{'note':[1.5,null,7]}}"),
                of("table.actions.DeleteSelected", "{'tables':{'t':['pick','name']},'variables':{'pick':[true,false,true,null],"
                        + "'name':['a','b','c','d']}}", "click:Usuń", "buttonName=Usuń column=pick value=true",
                        "{'variables':{'pick':[false,null],'name':['b','d']}}"),
                of("table.actions.FillDecree", "{'tables':{'d':['cr','dr','amount']},'variables':{'cr':[null,'100'],'dr':[],"
                        + "'amount':[10,20]}}", "click:Dekretuj", "buttonName=Dekretuj crColumns=cr drColumns=dr crValues=201 drValues=402-1",
                        "{'variables':{'cr':[201,201],'dr':['402-1','402-1'],'amount':[10,20]}}"),
                of("table.actions.InitValues", items(""), "rowadd:t", "columns=qty;note values=1;szt",
                        "{'variables':{'qty':[1,2,3.5,1],'note':['x',null,'y','szt'],'code':['A','B','A',null]},'currentRow':{'t':3}}"),
                of("table.actions.JSONDataToDT", items(",'json':'[{\\'code\\':\\'C\\',\\'qty\\':0},{\\'code\\':\\'D\\',\\'qty\\':4}]'"),
                        "click:load", "tableId=t contentVariable=json condition=#qty[#currentRow]>0",
                        "{'variables':{'code':['D'],'qty':[4],'price':[null]}}"),
                of("table.actions.LeftAction", "{'tables':{'t':['left','taken']},'variables':{'left':[5,2,null],'taken':[1,7,null]}}",
                        "change:taken[1]", "left=left taken=taken", "{'variables':{'taken':[1,2,null]},'messages':['Można pobrać od 0 do 2']}"),
                of("table.actions.MergeRows", items(""), "click:Scal", "buttonName=Scal variablesToCheck=code variablesToCopy=code;price"
                        + " placeToCopyTo=code;price variablesToSum=qty placeWhereSumsGoes=qty variablesToConcat=note placeWhereConcatGo=note",
                        "{'variables':{'code':['A','B'],'qty':[4.5,2],'price':[1.5,null],'note':['x, y','']}}"),
                of("table.actions.MergeRowsExtended", "{'tables':{'t':['code','qty']},'variables':{'code':['A','B','A','B'],"
                        + "'qty':[1,2,3.5,null]}}", "click:Scal", "buttonName=Scal variablesToCheck=code variablesToCopy=code"
                        + " placeToCopyTo=code variablesToSum=qty placeWhereSumsGoes=qty function=#mergedSum>3",
                        "{'variables':{'code':['A','B','B'],'qty':[4.5,2,0]}}"),
                of("table.actions.MergeWithRowAdd", "{'tables':{'t':['code','qty'],'s':['scode','sqty']},'variables':{'code':['A','B','A'],"
                        + "'qty':[1,2,3.5],'scode':['A'],'sqty':[10]}}", "click:Przenieś", "buttonName=Przenieś variablesToCheck=code"
                        + " variablesToCopy=code placeToCopyTo=scode variablesToSum=qty placeWhereSumsGoes=sqty tableId=s",
                        "{'variables':{'scode':['A','B'],'sqty':[14.5,2],'code':[],'qty':[]}}"),
                of("table.actions.NumberingColumn", "{'tables':{'t':['lp','name']},'variables':{'lp':[7,null],'name':['a','b']}}",
                        "rowadd:t", "numberColumn=lp", "{'variables':{'lp':[1,2,3],'name':['a','b',null]}}"),
                of("table.actions.SetRow", items(""), "load", "function=#qty[#currentRow]*#price[#currentRow] column=note"
                        + " condition=#price[#currentRow]!=null", "{'variables':{'note':[1.5,null,7]}}"),
                of("table.actions.SetRowModified", items(",'rate':4"), "change:rate", "function=#qty[#currentRow]*#rate column=price"
                        + " updateVariable=rate initialization=false", "{'variables':{'price':[4,8,14]}}"),
                of("table.actions.SumColumn", "{'tables':{'t':['amount']},'variables':{'amount':[1.5,null,'2,25','x'],'total':0}}",
                        "change:amount[2]", "column=amount variable=total", "{'variables':{'total':3.75}}"));
    }

    /**
     * The case name shown is the action's class name.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("actions")
    void scriptLeavesTheExpectedState(String action, String state, String event, String[] parameters, String expected) throws Exception {
        FormState form = Platform.form(state, "com.valdador.cuf.common." + action, event, parameters);
        assertSubset(Platform.json(expected), form.getRoot(), "");
    }

    /** Each field of expected (objects field by field, anything else whole) equals the actual one. */
    static void assertSubset(JsonNode expected, JsonNode actual, String path) {
        // Anything but an object, arrays included, is compared whole, so array order and length
        // count.
        if (!expected.isObject()) {
            assertEquals(expected, actual, path);
            return;
        }
        // Only the keys of expected are visited, so extra fields in the actual state are ignored.
        for (Iterator<Map.Entry<String, JsonNode>> it = expected.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            // A field missing from actual is passed down as null, and the comparison then fails at
            // the path, for example "/variables/qty".
            assertSubset(field.getValue(), actual == null ? null : actual.get(field.getKey()), path + "/" + field.getKey());
        }
    }
}
