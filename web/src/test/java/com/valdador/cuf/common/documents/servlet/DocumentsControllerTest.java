/*
 * Checks the /api/docs lookup endpoints against a freshly created class with two indexes. get
 * fails the test unless the status is 200 and parses the JSON body into Jackson's plain types, so
 * lists, objects and numbers come back as List, Map and Number.
 */
package com.valdador.cuf.common.documents.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class DocumentsControllerTest {

    private static Object get(String path) throws Exception {
        MockHttpServletResponse response = Platform.http("GET", path);
        // The path is the failure message.
        assertEquals(200, response.getStatus(), path);
        return new ObjectMapper().readValue(response.getContentAsString(), Object.class);
    }

    @Test
    void listsTheClassesTheirIndexesAndTheEventTypes() throws Exception {
        Platform.harness();
        Archive.drop("doc_dc_");
        long id = Archive.documentClass("doc_dc_invoice", "Customer", "Qty:LONG");

        assertTrue(((List<?>) get("/api/docs/classNames")).contains("doc_dc_invoice"));
        // Jackson may give Integer or Long for ids, so the check goes through longValue.
        assertTrue(((List<?>) get("/api/docs/classIds")).stream().anyMatch(classId -> ((Number) classId).longValue() == id));
        // JSON object keys are text, so the id is looked up as a string.
        assertEquals("doc_dc_invoice", ((Map<?, ?>) get("/api/docs/classIdsAndNames")).get(Long.toString(id)));
        assertEquals(Map.of(Long.toString(Archive.index(id, "Customer")), "Customer", Long.toString(Archive.index(id, "Qty")), "Qty"),
                get("/api/docs/classIndexesIdsAndNames/" + id));
        // The event names are compared as a whole list, order included.
        assertEquals(List.of("NEW_DOCUMENT_IN_ARCHIVE", "NEW_DOCUMENT_IN_PROCESS", "ADD_DOCUMENT_TO_PROCESS", "CHANGE_PROCESS_DATA",
                "DELETE_DOCUMENT_FROM_ARCHIVE"), get("/api/docs/classSourceNames"));
    }
}
