package com.valdador.precomponents.common.processdoc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GET /procdocs/number, the route of the precomponents SequencedDocNoController, served by the
 * joined com.valdador.cuf.common.processdoc.servlet.SequencedDocNoController: the next number of
 * the sequence in the format (a run of N for the number, a run of R for the year).
 */
class SequencedDocNoRouteTest {

    private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

    @BeforeAll
    static void sequence() throws Exception {
        Platform.harness();
        Platform.db().update("DELETE FROM pm_sequences WHERE name LIKE 'pre\\_%'");
        Platform.db().update("INSERT INTO pm_sequences (name, start_value, step, current_value) VALUES ('pre_docno', 0, 1, 41)");
    }

    private static String number(String format) throws Exception {
        return Platform.http("GET", "/api/procdocs/number", "numberFormat=" + format, "sequenceName=pre_docno").getContentAsString();
    }

    @Test
    void eachCallGivesTheNextNumberInTheFormat() throws Exception {
        assertEquals("000042/" + YEAR.substring(2), number("NNNNNN/RR"));
        assertEquals("FV-43-" + YEAR, number("FV-NN-RRRR"));
        assertEquals("44", number("N"));
    }

    @Test
    void aMissingParameterIsRejected() throws Exception {
        assertEquals(400, Platform.http("GET", "/api/procdocs/number", "numberFormat=NNNN").getStatus());
    }
}
