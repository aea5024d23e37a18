/*
 * Checks the finder and document-class routes against three document classes created fresh before
 * each test: two with a Customer index and one without. Requests carry a JSON query with filters,
 * sorters and paging, and the tests read back the total counts and the names on each page. The
 * simple-finder route is driven through ColorsFinder. The index searches use started processes and
 * archived documents.
 */
package com.valdador.cuf.web.controller;

import static com.talrarex.web.Platform.json;
import static com.talrarex.web.Platform.post;
import static com.talrarex.web.Platform.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The finder and document-class routes (/cuf/finder, /cuf/documentclass[/protected]). */
class FinderRoutesTest {

    /**
     * Ids of the three classes created in the setup.
     */
    private long invoices;
    private long bills;
    private long orders;

    @BeforeEach
    void classes() throws Exception {
        Platform.harness();
        Archive.drop("web_fr_");
        // Admin's class rights are removed, so only the protected-class test decides which classes
        // admin may use.
        Platform.db().update("DELETE FROM pm_docclassrights WHERE userid = 'admin'");
        orders = Archive.documentClass("web_fr_orders", "Customer");
        invoices = Archive.documentClass("web_fr_invoices", "Customer");
        bills = Archive.documentClass("web_fr_bills");
    }

    /**
     * Collects the name field of each row, keeping row order.
     */
    private static List<String> names(JsonNode rows) {
        List<String> names = new ArrayList<>();
        rows.forEach(row -> names.add(row.get("name").asText()));
        return names;
    }

    @Test
    void documentClassesByFiltersSortedByName() throws Exception {
        // Both top-level filters must hold: the LIKE on the prefix matches all three classes, and
        // the OR group keeps two of them. The reply lists bills before orders by name, though no
        // sorter is given.
        JsonNode page = reply(post("/api/cuf/documentclass",
                "{'filters':[{'group':false,'property':'name','operator':'LIKE','value':'web_fr_'},"
                        + "{'group':true,'operator':'OR','filters':[{'group':false,'property':'name','value':'web_fr_orders'},"
                        + "{'group':false,'property':'name','value':'web_fr_bills'}]}]}"));
        assertEquals(2, page.get("total").asInt());
        assertEquals(List.of("web_fr_bills", "web_fr_orders"), names(page.get("data")));
    }

    @Test
    void protectedClassesKeepOnlyThoseTheUserMayAddTo() throws Exception {
        // Only ADD_DOCUMENTS counts: invoices has it, orders has only READ_DOCUMENTS, and bills
        // has no right at all.
        Platform.db().update("INSERT INTO pm_docclassrights (docclassid, userid, rightlevel) VALUES (?, 'admin', 'ADD_DOCUMENTS')", invoices);
        Platform.db().update("INSERT INTO pm_docclassrights (docclassid, userid, rightlevel) VALUES (?, 'admin', 'READ_DOCUMENTS')", orders);
        JsonNode page = reply(post("/api/cuf/documentclass/protected",
                "{'filters':[{'group':false,'property':'name','operator':'LIKE','value':'web_fr_'}]}"));
        assertEquals(List.of("web_fr_invoices"), names(page.get("data")));
    }

    @Test
    void hibernateQueriesListAndCount() throws Exception {
        // Sorted by name descending, the classes are orders, invoices, bills, and start 1 with
        // limit 1 leaves invoices. The plain route returns that page as a list; the hibernate
        // route adds the total of all three matches.
        String query = "{'type':'com.valdador.pwfl.archive.DocumentClass','filters':[{'group':false,'property':'name','operator':'LIKE',"
                + "'value':'web_fr_'}],'sorters':[{'property':'name','direction':'DESC'}],'start':1,'limit':1}";
        assertEquals(List.of("web_fr_invoices"), names(reply(post("/api/cuf/finder", query))));
        JsonNode counted = reply(post("/api/cuf/finder/hibernate", query));
        assertEquals(3, counted.get("total").asInt());
        assertEquals(List.of("web_fr_invoices"), names(counted.get("data")));
    }

    @Test
    void sqlQueryPagesRowsAsMaps() throws Exception {
        // The SQL route pages the raw query. Of the three ordered rows, start 1 skips bills and
        // returns the other two, while the total stays three.
        JsonNode page = reply(Platform.harness().http("POST", "/api/cuf/finder/sql", Map.of(), "{\"query\":\"SELECT docclassname FROM"
                + " pm_docclasses WHERE docclassname LIKE 'web_fr_%' ORDER BY docclassname\",\"start\":1,\"limit\":5}", "admin"));
        assertEquals(3, page.get("total").asInt());
        assertEquals(json("[{'docclassname':'web_fr_invoices'},{'docclassname':'web_fr_orders'}]"), page.get("data"));
    }

    @Test
    void simpleFinderByClassNameWithParameters() throws Exception {
        String finder = ColorsFinder.class.getName();
        // Without parameters every colour contains "e", so the total is four and the page of two
        // holds red and green.
        JsonNode all = reply(post("/api/cuf/finder/simple", "{'className':'" + finder + "','query':{'filters':[{'text':'e'}],'start':0,'limit':2}}"));
        assertEquals(4, all.get("total").asInt());
        assertEquals(json("[{'color':'red'},{'color':'green'}]"), all.get("data"));
        // Prefix g with filter text r leaves green and grey.
        JsonNode greens = reply(post("/api/cuf/finder/simple",
                "{'className':'" + finder + "','parameters':{'prefix':'g'},'query':{'filters':[{'text':'r'}],'start':0,'limit':10}}"));
        assertEquals(json("[{'color':'green'},{'color':'grey'}]"), greens.get("data"));
        // An unknown finder class name makes the request fail.
        assertThrows(Exception.class, () -> post("/api/cuf/finder/simple", "{'className':'web.NoSuchFinder','query':{'start':0,'limit':1}}"));
    }

    @Test
    void processesAndDocumentsByIndexes() throws Exception {
        // The customer value carries a nanosecond timestamp, so processes left by earlier runs
        // can't match the index filter.
        String acme = "web_ACME_" + System.nanoTime();
        String first = Platform.startProcess("customer=" + acme);
        Platform.startProcess("customer=web_Other");
        JsonNode processes = reply(post("/api/cuf/finder/process",
                "{'processDefId':'orders','filters':[{'index':'customer','value':'" + acme + "'}],'start':0,'limit':10}"));
        assertEquals(1, processes.get("total").asInt());
        assertEquals(first, processes.get("data").get(0).get("processId").asText());

        long customer = Archive.index(invoices, "Customer");
        // Three documents on one process, two of them with Customer ACME.
        Archive.add(invoices, "web_a.pdf", first, null, Map.of(customer, "ACME"));
        Archive.add(invoices, "web_b.pdf", first, null, Map.of(customer, "Other"));
        Archive.add(invoices, "web_c.pdf", first, null, Map.of(customer, "ACME"));
        JsonNode documents = reply(post("/api/cuf/finder/document",
                "{'documentClassId':" + invoices + ",'filters':[{'index':'Customer','value':'ACME'}],'start':1,'limit':10}"));
        assertEquals(2, documents.get("total").asInt());
        assertEquals("web_c.pdf", documents.get("data").get(0).get("file").get("fileName").asText());
    }

    @Test
    void testRouteEchoesItsParameter() throws Exception {
        // The test route returns its test parameter as the response body.
        assertEquals("web", Platform.http("POST", "/api/cuf/finder/test", "test=web").getContentAsString());
    }
}
