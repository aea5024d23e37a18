/*
 * Calls the data chooser content servlet on one process and its opened activity, both created once
 * before the tests. The first test names a chooser declared on a form field. The other two name a
 * chooser class directly and pass criteria, filters and custom keys as request parameters. Each
 * reply is an ExtJs store. The first two tests also read the rows the servlet cached for the
 * activity, looked up by chooser id, parameters and custom keys.
 */
package com.talrarex.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrarex.util.dcValidator.CacheValidator.CacheDC;
import com.talrarex.web.Platform;
import com.talrarex.web.AccountingFixture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The data chooser content servlet in both modes: a field's declared data chooser and an older one named by its class. */
class GetDataChooserContentServletTest {

    private static final String CONTENT = "/com.talrarex.servlet.GetDataChooserContentServlet.customServlet";
    /**
     * Set once in the setup and shared by all tests, so every cache entry lives under the same
     * activity.
     */
    private static String process;
    private static String activity;

    @BeforeAll
    static void process() throws Exception {
        AccountingFixture.users();
        // The process variable login starts as acc_bufor, and the first test overrides it from the
        // form context.
        process = Platform.startProcessOf(AccountingFixture.XPDL, "acc_invoices", "login=acc_bufor");
        activity = Platform.openActivity(process);
    }

    @AfterAll
    static void users() {
        // Removes the fixture users after all tests.
        AccountingFixture.deleteUsers();
    }

    /**
     * Collects one field from each record as text, in reply order.
     */
    private static List<String> column(JsonNode store, String name) {
        List<String> values = new ArrayList<String>();
        for (JsonNode record : store.get("records")) {
            values.add(record.get(name).asText());
        }
        return values;
    }

    @Test
    void declaredDataChooserOfAFieldGivesAnExtJsStoreOfTheUsersOfTheFormsLoginsUnit() throws Exception {
        // the form says login = acc_ala (the process still has acc_bufor): her unit's users
        JsonNode store = Platform.reply(Platform.http("POST", CONTENT, "sDataChooserId=supplier", "sActivityId=" + activity,
                "sProcessId=" + process, "sChooserElementIds=fullname", "start=0", "limit=10", "componentId=supplierField",
                "context={\"login\":\"acc_ala\"}"));
        // The names come back sorted ascending by full name, matching the sortInfo checked below.
        assertEquals(List.of("Ala Nowak", "Ola Lis"), column(store, "fullname"), store.toString());
        assertEquals(2, store.get("total").asInt());
        assertEquals("fullname", store.at("/metaData/fields/0/name").asText());
        assertEquals("fullname", store.at("/metaData/sortInfo/field").asText());
        assertEquals("ASC", store.at("/metaData/sortInfo/direction").asText());
        // the rows are kept for the check of the chosen value, under the parameters the data chooser was called with
        Map<String, String> parameters = new java.util.LinkedHashMap<String, String>();
        parameters.put("login", "acc_ala");
        parameters.put("dataType", "ou");
        // The cache key holds the login from the context plus the chooser's dataType, with no
        // custom keys.
        assertEquals(2, CacheDC.getInstance().get(activity).get("supplier", parameters, Map.of()).size());
    }

    @Test
    void legacyDataChooserByClassNameGetsCriteriaFiltersQueryAndDecodedCustomKeys() throws Exception {
        JsonNode store = Platform.reply(Platform.http("POST", CONTENT, "sDataChooserId=legacy", "sActivityId=" + activity,
                "sProcessId=" + process, "sChooserElementIds=key", "start=5", "limit=20", "sort=value", "dir=DESC", "query=Ala",
                "sCriteriaReal_Ids=nip", "sCriteriaReal_Values=123", "filter[0][field]=city", "filter[0][data][value]=Gda\u0144sk",
                "sCustomKeys_Keys=mode", "sCustomKeys_Values=a%20b%26c", "sClassFullName=com.talrarex.servlet.LegacyChooser"));
        // The legacy chooser echoes what it received. The typed text comes first, then the filter,
        // the criterion, an empty row index and the custom key.
        assertEquals(List.of("GetDataChooserContentServlet_parameter_query", "city", "nip", "rowIndexInTable", "mode"), column(store, "key"));
        // The custom key value arrives URL-decoded: a%20b%26c becomes "a b&c".
        assertEquals(List.of("Ala", "Gda\u0144sk", "123", "", "a b&c"), column(store, "value"));
        // The paging and sort parameters reach the chooser as start/limit/sort/dir.
        assertEquals("5/20/value/DESC", store.at("/records/0/call").asText());
        assertEquals(105, store.get("total").asInt());
        // (asked as the servlet builds its criteria: the row index, the typed text, the criteria, the filters)
        Map<String, String> criteria = new HashMap<String, String>();
        criteria.put("rowIndexInTable", "");
        criteria.put("GetDataChooserContentServlet_parameter_query", "Ala");
        criteria.put("nip", "123");
        criteria.put("city", "Gda\u0144sk");
        // The cache lookup uses the same criteria map and the decoded custom key.
        assertEquals(5, CacheDC.getInstance().get(activity).get("legacy", criteria, Map.of("mode", "a b&c")).size());
    }

    @Test
    void legacyDataChooserReportsTheTotalItsPageCallCounted() throws Exception {
        // At least two document classes must exist, so that a page of one row is smaller than the
        // whole table.
        CoreServletsTest.docClass("chooser_a");
        CoreServletsTest.docClass("chooser_b");
        JsonNode store = Platform.reply(Platform.http("POST", CONTENT, "sDataChooserId=classes", "sActivityId=" + activity,
                "sProcessId=" + process, "sChooserElementIds=docclassname", "start=0", "limit=1",
                "sClassFullName=com.valdador.cuf.form.datachooser.DocumentClassChooser"));
        assertEquals(1, store.get("records").size());
        // The total is the full count of document classes, not the size of the one-row page.
        assertEquals(Platform.db().queryForObject("SELECT count(*) FROM pm_docclasses", Integer.class), store.get("total").asInt());
    }
}
