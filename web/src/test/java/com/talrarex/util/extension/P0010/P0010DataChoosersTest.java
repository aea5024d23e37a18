/*
 * Tests the P0010 data choosers, called in two ways: by class name through Platform.run with
 * criteria strings, or through choose, which also sets a page, a limit and an ascending sort
 * before handing the call to the platform's component invoker. The fixtures loaded once by
 * Plants.load are shared by every test. Each test reads the returned rows through column or the
 * chooser result's own data and total.
 */
package com.talrarex.util.extension.P0010;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.invocable.ComponentInvoker;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.Invocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The P0010 data choosers, called as the platform's chooser servlet calls the older kind (page, order, criteria, custom keys). */
class P0010DataChoosersTest {

    @BeforeAll
    static void data() throws Exception {
        Plants.load();
    }

    /**
     * Builds the values map the way the chooser servlet does and returns the invocation after the
     * chooser has run. A null order gives no Sorter, and any order given is sorted ascending.
     * Every parameter must contain '=', or the substring call throws.
     */
    private static Invocation choose(Class<?> chooser, Integer start, Integer limit, String order, String... parameters) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String parameter : parameters) {
            // Splits at the first '=', so "criteria.oddzial=X" gives key "criteria.oddzial" and
            // value "X", and a value may itself contain '='. A repeated key keeps its last value.
            values.put(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
        }
        Invocation invocation = new Invocation(null, null, values);
        invocation.query(new ComponentQueryData(null, Pagination.create(order == null ? null : new Sorter(order, SortDirection.ASC), start, limit)));
        return SpringContext.getBean(ComponentInvoker.class).invoke(Kind.DATA_CHOOSER, chooser.getName(), invocation);
    }

    /**
     * Collects one key from every row in row order, casting each value to String. A row without
     * the key adds null.
     */
    private static List<String> column(Invocation invocation, String key) {
        List<String> values = new ArrayList<String>();
        for (Map<String, Object> row : invocation.getDataChooserResult().getData()) {
            values.add((String) row.get(key));
        }
        return values;
    }

    @Test
    void categoriesOfAPlantWithTheirBuyers() throws Exception {
        // Only the plant criterion is given; no page or order is set.
        Invocation found = Platform.run(Kind.DATA_CHOOSER, GetKategoria.class.getName(), null, "criteria.zaklad=plt_Z1");
        Map<String, Object> byCategory = new LinkedHashMap<String, Object>();
        for (Map<String, Object> row : found.getDataChooserResult().getData()) {
            // Keyed by param1, so the size check below counts distinct categories; a repeated
            // category would collapse into one entry.
            byCategory.put((String) row.get("param1"), row.get("param2"));
        }
        assertEquals(2, byCategory.size());
        assertEquals("plt_buyer", byCategory.get("Biuro"));
        assertTrue(byCategory.containsKey("Paliwo"));
        // containsKey together with a null value shows the category is listed even though it has
        // no buyer.
        assertNull(byCategory.get("Paliwo"), "no buyer position, no buyer");
        // The total is 5 even though only two rows come back.
        assertEquals(5, found.getDataChooserResult().getTotal(), "the chooser always tells 5");
    }

    @Test
    void noPlantNoCategories() throws Exception {
        // The criterion's value is a single space, and no rows are expected.
        assertTrue(Platform.run(Kind.DATA_CHOOSER, GetKategoria.class.getName(), null, "criteria.zaklad= ").getDataChooserResult()
                .getData().isEmpty());
    }

    @Test
    void plantsOfABranchWithTheOrderer() throws Exception {
        Invocation found = Platform.run(Kind.DATA_CHOOSER, "com.talrarex.util.extension.P0010.dataChoosers.P0010GetOddzial", null,
                "criteria.oddzial=" + Plants.UNIT, "criteria.osoba_zamawiajaca=plt_opis");
        // Sorted before comparing because the chooser's row order is not what is being checked.
        assertEquals(List.of("plt_Z1", "plt_Z2"), column(found, "param1").stream().sorted().toList());
        assertEquals(List.of("plt_opis", "plt_opis"), column(found, "param3"));
        assertEquals(List.of("", ""), column(found, "param2"));
    }

    @Test
    void anOrderKeyLeavesTheOrdererOut() throws Exception {
        Invocation found = Platform.run(Kind.DATA_CHOOSER, "com.talrarex.util.extension.P0010.dataChoosers.P0010GetOddzial", null,
                "criteria.oddzial=" + Plants.UNIT, "criteria.osoba_zamawiajaca=plt_opis", "custKey=zlecenie");
        // With custKey=zlecenie added to the same criteria, param3 comes back empty where the
        // previous test got plt_opis.
        assertEquals(List.of("", ""), column(found, "param3"));
    }

    @Test
    void suppliersOfTheBranchUnderTheFormsFieldNames() throws Exception {
        // Start 0 and limit 25 cover all three suppliers in one page; rows are keyed by the form's
        // field names rather than param1 and so on.
        Invocation found = choose(com.talrarex.util.extension.P0010.dataChoosers.GetSupplierData.class, 0, 25, "kod_dostawcy_zlecenia",
                "criteria.oddzial=" + Plants.UNIT);
        assertEquals(List.of("S1", "S2", "S3"), column(found, "kod_dostawcy_zlecenia"), "trimmed, in key order, other branches left out");
        assertEquals("Acme Polska", found.getDataChooserResult().getData().get(0).get("nazwa_dostawcy_zlecenia"));
        assertEquals("Warszawa", found.getDataChooserResult().getData().get(0).get("pole_adresowe_dostawcy_zlecenia_2"));
        assertEquals(3, found.getDataChooserResult().getTotal());
    }

    @Test
    void aStarInACriterionMatchesLikeAPattern() throws Exception {
        Invocation found = choose(com.talrarex.util.extension.P0010.dataChoosers.GetSupplierZamowieniaData.class, 0, 25,
                "kod_dostawcy_zamowienia", "criteria.oddzial=" + Plants.UNIT, "criteria.nazwa_dostawcy_zamowienia=Acme*");
        assertEquals(List.of("S1", "S2"), column(found, "kod_dostawcy_zamowienia"));
    }

    @Test
    void aLaterPageHoldsTheLaterSuppliers() throws Exception {
        // With start 2 and limit 2, of the three sorted suppliers S1, S2, S3 only S3 is returned.
        Invocation page = choose(com.talrarex.util.extension.P0010.dataChoosers.GetSupplierData.class, 2, 2, "kod_dostawcy_zlecenia",
                "criteria.oddzial=" + Plants.UNIT);
        assertEquals(List.of("S3"), column(page, "kod_dostawcy_zlecenia"));
    }

    @Test
    void aBlankCriterionDoesNotFilter() throws Exception {
        Invocation found = choose(com.talrarex.util.extension.P0010.dataChoosers.GetSupplierData.class, 0, 25, "kod_dostawcy_zlecenia",
                "criteria.oddzial=" + Plants.UNIT, "criteria.nip_dostawcy_zlecenia= ");
        assertEquals(3, column(found, "kod_dostawcy_zlecenia").size());
    }
}
