/*
 * Checks, through a harness started once before both tests, two things: the JSON route that lists
 * data types, which filters by a query text and pages by start and limit, and the declarations of
 * two form actions. The actions are read straight from the ComponentRegistry bean in the Spring
 * context.
 */
package com.valdador.cuf.common.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.invocable.ComponentDefinition;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeneralRoutesTest {

    @BeforeAll
    static void start() throws Exception {
        Platform.harness();
    }

    @Test
    void jsonDataTypesAreFilteredAndPaged() throws Exception {
        // With an empty query the total is 6. That is the size of the whole match, not of the page
        // of at most two entries starting at offset 2.
        String page = Platform.http("GET", "/api/json/datatypes", "query=", "start=2", "limit=2").getContentAsString();
        assertTrue(page.contains("\"total\":6") && page.contains("\"name\":\"float\"") && page.contains("\"name\":\"boolean\""), page);
        String filtered = Platform.http("GET", "/api/json/datatypes", "query=DATA", "start=0", "limit=10").getContentAsString();
        assertTrue(filtered.contains("\"total\":2") && filtered.contains("\"displayName\":\"Data i czas\""), filtered);
    }

    @Test
    void formActionsAreDeclaredForTheirPlaces() {
        ComponentRegistry registry = SpringContext.getBean(ComponentRegistry.class);
        ComponentDefinition exchange = registry.get(ComponentRegistry.Kind.ACTION, "exchange-rate-action").getDefinition();
        // The first destination of the exchange-rate action must be an ActionDestination of kind
        // variable. The sequence action must declare both a format and a sequenceName parameter.
        assertEquals("variable", ((ActionDestination) exchange.getDestinations().get(0)).getKind());
        ComponentDefinition sequence = registry.get(ComponentRegistry.Kind.ACTION, "set-seqnumber").getDefinition();
        assertTrue(sequence.getParameter("format") != null && sequence.getParameter("sequenceName") != null);
    }
}
