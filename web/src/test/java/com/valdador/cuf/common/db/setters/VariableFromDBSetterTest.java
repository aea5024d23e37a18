package com.valdador.cuf.common.db.setters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** "variable-from-db" (013's job, built from 010): one query column into an array variable. */
class VariableFromDBSetterTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        Platform.db().execute("CREATE TABLE t11_vfd (grp VARCHAR(10), name VARCHAR(20), price NUMERIC(10, 2))");
        Platform.db().update("INSERT INTO t11_vfd VALUES ('a', 'Ala', 2.5), ('b', 'Ola', 3), ('a', 'Ela', 4)");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS t11_vfd");
    }

    private static void set(String process, String... parameters) throws Exception {
        String[] all = new String[parameters.length + 2];
        all[0] = "dbName=main";
        all[1] = "tableName=t11_vfd";
        System.arraycopy(parameters, 0, all, 2, parameters.length);
        Platform.run(Kind.VARIABLE_SETTER, "variable-from-db", process, all);
    }

    @Test
    void fillsTheArrayVariableWithTheColumnOfTheRowsFound() throws Exception {
        String process = Platform.startProcess("customer=a");
        set(process, "query=SELECT name, price FROM t11_vfd WHERE grp = ? ORDER BY price", "queryParams=customer", "column=name",
                "columnType=string", "variable=items");
        set(process, "query=SELECT price FROM t11_vfd WHERE grp = ? ORDER BY price", "queryParams=customer", "column=price",
                "columnType=float", "variable=prices");
        assertArrayEquals(new String[] {"Ala", "Ela"}, (String[]) Platform.variables(process).get("items"));
        assertArrayEquals(new Double[] {2.5, 4.0}, (Double[]) Platform.variables(process).get("prices"));
    }

    @Test
    void noRowsGiveAnEmptyArrayAndAnUnknownColumnTypeFails() throws Exception {
        String process = Platform.startProcess("customer=z", "items=x;y");
        set(process, "query=SELECT name FROM t11_vfd WHERE grp = ?", "queryParams=customer", "column=name", "columnType=string",
                "variable=items");
        assertArrayEquals(new String[0], (String[]) Platform.variables(process).get("items"));
        IllegalStateException type = assertThrows(IllegalStateException.class, () -> set(process, "query=SELECT name FROM t11_vfd",
                "column=name", "columnType=text", "variable=items"));
        assertEquals("Wrong types parameters", type.getCause().getMessage());
    }
}
