/*
 * Exercises the document upload, description-change and delete routes and the form-template routes
 * over HTTP through the Platform helpers. The tests check both the JSON replies and the rows the
 * requests leave in the database. The setup removes leftover web_-prefixed data, so reruns start
 * empty.
 */
package com.valdador.cuf.web.controller;

import static com.talrarex.web.Platform.json;
import static com.talrarex.web.Platform.post;
import static com.talrarex.web.Platform.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.archive.WfDocument;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** The document routes (/cuf/document) and the form-template routes (/cuf/form/templates). */
class DocumentAndFormTemplateRoutesTest {

    @BeforeEach
    void clean() throws Exception {
        Platform.harness();
        Archive.drop("web_doc_");
        Platform.db().update("DELETE FROM pm_form_templates WHERE templatename LIKE 'web_%'");
    }

    @Test
    void uploadsChangesTheDescriptionOfAndDeletesDocuments() throws Exception {
        // A document class with one index, Customer; its id is needed for the upload form and for
        // the row count at the end.
        long invoices = Archive.documentClass("web_doc_invoices", "Customer");
        String process = Platform.startProcess("customer=web_ACME");
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("web_a.txt", "first".getBytes(StandardCharsets.UTF_8));
        files.put("web_b.txt", "second".getBytes(StandardCharsets.UTF_8));
        // Two files go up in one request. The indexes field is keyed by the Customer index id, so
        // the value ACME lands on that index of each stored document.
        MockHttpServletResponse upload = Platform.upload("/api/cuf/document/upload", files, "documentClassId=" + invoices,
                "description=scans", "processId=" + process, "indexes[" + Archive.index(invoices, "Customer") + "]=ACME");
        JsonNode stored = new ObjectMapper().readTree(upload.getContentAsString());
        assertEquals(2, stored.size());
        // The first stored entry carries its file name, the shared description, and the harness
        // user admin as uploader.
        assertEquals(List.of("web_a.txt", "scans", "admin"), List.of(stored.get(0).get("fileName").asText(),
                stored.get(0).get("description").asText(), stored.get(0).get("uploader").asText()));
        // Reading the process's documents back inside a transaction shows both files attached to
        // the process, with the index value set.
        List<WfDocument> attached = Archive.inTransaction(() -> com.valdador.pwfl.util.FinderFactory.getDocumentFinder()
                .getDocumentsFromProcess(process));
        assertEquals(2, attached.size());
        assertEquals("ACME", attached.get(0).getIndexByName("Customer").getValue());

        long first = stored.get(0).get("id").asLong();
        long second = stored.get(1).get("id").asLong();
        reply(Platform.http("POST", "/api/cuf/document/description/change", "fileId=" + first, "description=paid"));
        assertEquals("paid", Platform.db().queryForObject("SELECT description FROM pm_files WHERE id = ?", String.class, first));
        // Changing the description of a file id that doesn't exist makes the request fail.
        assertThrows(Exception.class, () -> Platform.http("POST", "/api/cuf/document/description/change", "fileId=-1", "description=x"));

        // Delete takes a comma-separated list of ids; afterwards the class holds no files.
        reply(Platform.http("POST", "/api/cuf/document/delete", "fileIds=" + first + "," + second));
        assertEquals(0, Platform.db().queryForObject("SELECT count(*) FROM pm_files WHERE docclassid = ?", Integer.class, invoices));
    }

    @Test
    void savesFindsSetsDefaultAndDeletesTemplates() throws Exception {
        // Properties beyond the known template fields, here customer and qty, are stored and come
        // back at the top level of the GET reply below.
        assertEquals(201, post("/api/cuf/form/templates",
                "{'name':'web_short','processType':'orders','activityType':'enter','category':'c1','customer':'ACME','qty':3}").getStatus());
        assertEquals(201, post("/api/cuf/form/templates",
                "{'name':'web_long','processType':'orders','activityType':'enter','category':'c1','customer':'Other'}").getStatus());

        // A template is read by process type, activity type, owner, name and category, in that
        // order in the path.
        JsonNode template = reply(Platform.http("GET", "/api/cuf/form/templates/orders/enter/admin/web_short/c1"));
        assertEquals(json("{'name':'web_short','category':'c1','processType':'orders','activityType':'enter','owner':'admin',"
                + "'version':2,'defaultTemplate':false,'customer':'ACME','qty':3}"), template);
        assertEquals(404, Platform.http("GET", "/api/cuf/form/templates/orders/enter/admin/web_none/c1").getStatus());
        // No default template exists yet for this process type, owner and category.
        assertEquals(404, Platform.http("GET", "/api/cuf/form/templates/default/orders/admin/c1").getStatus());

        // Saving with defaultTemplate true makes web_long the default that the next request
        // returns.
        assertEquals(204, Platform.harness().http("PUT", "/api/cuf/form/templates", Map.of(), "{\"name\":\"web_long\",\"processType\":\"orders\","
                + "\"activityType\":\"enter\",\"category\":\"c1\",\"owner\":\"admin\",\"defaultTemplate\":true}", "admin").getStatus());
        assertEquals("web_long", reply(Platform.http("GET", "/api/cuf/form/templates/default/orders/admin/c1")).get("name").asText());
        // A PUT that names another owner and gives no types fails with 500.
        assertEquals(500, Platform.harness().http("PUT", "/api/cuf/form/templates", Map.of(), "{\"name\":\"web_long\",\"owner\":\"web_other\"}",
                "admin").getStatus());

        // The query by user, process and category finds both templates, with web_long first.
        JsonNode found = reply(Platform.http("GET", "/api/cuf/form/templates/query", "user=admin", "process=orders", "category=c1"));
        assertEquals(2, found.size());
        assertEquals("web_long", found.get(0).get("name").asText());

        // The delete path puts the category before the name, unlike the read path.
        assertEquals(204, Platform.http("DELETE", "/api/cuf/form/templates/orders/enter/admin/c1/web_short").getStatus());
        assertEquals(1, reply(Platform.http("GET", "/api/cuf/form/templates/query", "user=admin", "category=c1")).size());
        // A name containing a double colon is refused.
        assertEquals(500, post("/api/cuf/form/templates", "{'name':'web_a::b','processType':'orders'}").getStatus());
    }
}
