/*
 * Invokes the data-source data chooser directly through the component invoker, on an SQL data
 * source stored in pm_datasources. The data source filters a small table by a named prefix
 * parameter. The invocation passes the parameter's name and value separately, and the query data
 * asks for a page of one row.
 */
package com.valdador.cuf.common.datasource.datachooser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.invocable.ComponentInvoker;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.Invocation;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataSourceDataChooserTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        Platform.db().execute("CREATE TABLE db_dsdc (id INT, name VARCHAR(20))");
        Platform.db().update("INSERT INTO db_dsdc VALUES (1, 'ala'), (2, 'bob'), (3, 'bea'), (4, 'ben')");
        Platform.db().update("INSERT INTO pm_datasources (id, type, definition) VALUES ('db_ds_names', 'sql',"
                + " 'SELECT id, name FROM db_dsdc WHERE name LIKE :prefix ORDER BY id')");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS db_dsdc");
        Platform.db().update("DELETE FROM pm_datasources WHERE id = 'db_ds_names'");
    }

    @Test
    void chooserReturnsTheAskedPageOfTheDataSourceWithTheTotalOfAllRows() {
        // The prefix b% matches three names, which in id order are bob, bea and ben. With
        // Pagination(1, 1) the page holds only bea, the second of them.
        Invocation invocation = new Invocation(null, null, Map.of("datasource", "db_ds_names", "datasourceInputParametersId", "prefix",
                "datasourceInputParametersValue", "b%")).query(new ComponentQueryData(null, new Pagination(1, 1)));
        DataChooserResult result = SpringContext.getBean(ComponentInvoker.class).invoke(Kind.DATA_CHOOSER, "datasource-datachooser",
                invocation).getDataChooserResult();
        // The total counts every match, not just the rows on the page.
        assertEquals(3, result.getTotal());
        assertEquals(List.of(Map.of("id", 3, "name", "bea")), result.getData());
    }
}
