/*
 * Runs the barcode application on a process and reads the process variables back. The first
 * character of the barcode selects a plant from pm_cust_zaklad and the second selects a company
 * from pm_cust_spolki. Their names, symbols and ERP id go to the variables named in run(). All
 * seeded names share one prefix so clean() can remove exactly them.
 */
package com.valdador.cuf.common.db.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BarcodeCharactersApplicationTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        Platform.db().update("INSERT INTO pm_cust_zaklad (symbol, nazwa) VALUES ('Ж', 'common_bc Zakład Ж'), ('Щ', 'common_bc Zakład Щ')");
        Platform.db().update("INSERT INTO pm_cust_spolki (symbol, nazwa, id_erp) VALUES ('Ю', 'common_bc Spółka Ю', 'ERP-Ю'),"
                + " ('Я', 'common_bc Spółka Я', 'ERP-Я')");
    }

    @AfterAll
    static void clean() {
        // The underscore is escaped so LIKE matches it literally.
        Platform.db().update("DELETE FROM pm_cust_zaklad WHERE nazwa LIKE 'common\\_bc%'");
        Platform.db().update("DELETE FROM pm_cust_spolki WHERE nazwa LIKE 'common\\_bc%'");
    }

    private static Map<String, Object> run(String process, String barcode) throws Exception {
        Platform.run(Kind.APPLICATION, "barcode-characters-app", process, "dbName=main", "barcode=" + barcode, "zaklad=zaklad",
                "spolka=spolka", "zakladSymbol=zaklad_symbol", "spolkaSymbol=spolka_symbol", "id_erp=id_erp");
        return Platform.variables(process);
    }

    @Test
    void firstCharacterGivesThePlantAndSecondTheCompanyWithItsErpId() throws Exception {
        // The digits after the two letters do not change which plant and company are found.
        Map<String, Object> variables = run(CommonProcesses.start("common_faktury"), "ЩЯ0042");
        assertEquals("common_bc Zakład Щ", variables.get("zaklad"));
        assertEquals("common_bc Spółka Я", variables.get("spolka"));
        assertEquals("ERP-Я", variables.get("id_erp"));
        assertEquals("Щ", variables.get("zaklad_symbol"));
        assertEquals("Я", variables.get("spolka_symbol"));
    }

    @Test
    void electronicOrTooShortCodeLeavesTheVariables() throws Exception {
        String process = CommonProcesses.start("common_faktury", "zaklad=before", "spolka_symbol=X", "id_erp=E0");
        // Both an electronic code and a one-character code leave the preset values untouched. The
        // same process is reused, so the second run starts from whatever the first run left.
        for (String barcode : new String[] {"elektroniczny", "Ж"}) {
            Map<String, Object> variables = run(process, barcode);
            assertEquals("before", variables.get("zaklad"), barcode);
            assertEquals("X", variables.get("spolka_symbol"), barcode);
            assertEquals("E0", variables.get("id_erp"), barcode);
        }
    }
}
