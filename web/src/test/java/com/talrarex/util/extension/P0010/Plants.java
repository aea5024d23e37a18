package com.talrarex.util.extension.P0010;

import com.talrarex.web.Platform;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Test data of the P0010 invoice processes, all named t17_: users in a small structure (t17_opis
 * describes invoices, his superior t17_szef holds the role manager_fabryki, t17_dyr directs the unit
 * "t17 Dzial", t17_buyer buys, t17_akc and t17_dod accept), two plants of that unit (t17_Z1 with the
 * categories Biuro and Paliwo, t17_Z2), acceptance thresholds, description lines and suppliers.
 */
public final class Plants {

    public static final String UNIT = "t17 Dzial";

    public static synchronized void load() throws Exception {
        Platform.harness();
        JdbcTemplate db = Platform.db();
        clear(db);
        for (String user : new String[] {"t17_opis", "t17_szef", "t17_dyr", "t17_buyer", "t17_akc", "t17_dod"}) {
            db.update("INSERT INTO usertable (userid, firstname, lastname, email) VALUES (?, ?, ?, ?)", user, "Jan", user.substring(4),
                    user + "@t17.example");
        }
        db.update("INSERT INTO pm_organizationalunits (organizationalunitname, organizationalunitsymbol) VALUES (?, 't17_ou')", UNIT);
        position(db, "t17_p_szef", "t17_szef", null);
        position(db, "t17_p_opis", "t17_opis", "t17_p_szef");
        position(db, "t17_p_dyr", "t17_dyr", null);
        position(db, "t17_p_buyer", "t17_buyer", null);
        position(db, "t17_p_akc", "t17_akc", null);
        position(db, "t17_p_dod", "t17_dod", null);
        db.update("UPDATE pm_organizationalunits SET directorpositionid = (SELECT id FROM pm_positions WHERE positionsymbol = 't17_p_dyr')"
                + " WHERE organizationalunitsymbol = 't17_ou'");
        db.update("INSERT INTO pm_roles (packageid, roleid, rolename) VALUES ('t17', 't17_manager', 'manager_fabryki')");
        db.update("INSERT INTO pm_position_role (positionid, roleid) SELECT p.id, r.id FROM pm_positions p, pm_roles r"
                + " WHERE p.positionsymbol = 't17_p_szef' AND r.roleid = 't17_manager'");
        db.update("INSERT INTO pm_cust_swd_zaklad (zaklad, oddzial, company, division, library, licznik, stanowisko, facility, dnsname,"
                + " dbusername, dbpassword) VALUES ('t17_Z1', ?, '100', 'T17', 't17_mvx', '3', 't17_p_opis', 'F17', 'MOVEX', 'workflow',"
                + " 'workflow'), ('t17_Z2', ?, '200', 'T27', 't17_mvx', '2', 't17_p_opis', 'F27', 'MOVEX', 'workflow', 'workflow')", UNIT, UNIT);
        db.update("INSERT INTO pm_cust_swd_zaklad (zaklad, oddzial, facility) VALUES ('T17_Z3', 't17 PRN', 'F37')");
        db.update("DELETE FROM pm_cust_swd_vat WHERE kodvat LIKE 'T17%'");
        db.update("INSERT INTO pm_cust_swd_vat (kodvat, kontovat) VALUES ('T17V23', '221-23'), ('T17V8', '221-08')");
        db.update("INSERT INTO pm_cust_swd_kategoriezaklad (zaklad, kategoria, zakupujacy, stanowisko) VALUES"
                + " ('t17_Z1', 'Paliwo', NULL, NULL), ('t17_Z1', 'Biuro', 't17_p_buyer', 't17_p_akc,t17_p_dod')");
        db.update("INSERT INTO pm_cust_swd_akceptacja (zaklad, kategoria, kwgraniczna, kodakceptacji_1, kodakceptacji_2, \"stAkcGlowna\","
                + " \"stAkcDodatkowa\") VALUES ('t17_Z1', 'Biuro', '1000', '3', '7', 't17_p_akc', 't17_p_dod'),"
                + " ('t17_Z1', 'Paliwo', '500', '2', '8', NULL, 't17_p_dod')");
        db.update("INSERT INTO pm_cust_swd_kategoriekonta (zaklad, kategoria, opis, nrkolumny) VALUES ('t17_Z1', 'Biuro', '401-01', 1),"
                + " ('t17_Z1', 'Biuro', 'MPK-7', 2), ('t17_Z1', 'Biuro', 'W1', 3), ('t17_Z1', 'Biuro', '401-02', 1), ('t17_Z1', 'Paliwo', 'X', 4)");
        db.update("INSERT INTO v_mxsupplierinfo (oddzial, kluczdostawcy, nazwadostawcy, krajdostawcy, numernip, poleadresowe1,"
                + " poleadresowe2) VALUES (?, ' S1', 'Acme Polska', 'PL', '111', 'Ul. A 1', 'Warszawa'),"
                + " (?, 'S2', 'Acme Trade', 'DE', '222', 'Str. B 2', 'Berlin'), (?, 'S3', 'Beta', 'PL', '333', 'Ul. C 3', 'Krakow'),"
                + " ('t17 Inny', 'S4', 'Acme Obcy', 'PL', '444', NULL, NULL)", UNIT, UNIT, UNIT);
    }

    /**
     * Runs a tool-agent application as the engine runs it for an automatic activity whose Tool has these actual
     * parameters; returns the AppParameters it was given, with the values it set.
     */
    public static org.enhydra.shark.api.internal.toolagent.AppParameter[] runTool(String className, String processId, String activityId,
            java.util.List<String> actualParameters) {
        try {
            Platform.harness();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return com.valdador.pwfl.util.SpringContext.getBean(com.valdador.pwfl.workflow.invocable.ComponentInvoker.class)
                .runApplication(className, processId, activityId, new java.util.HashMap<String, Object>(), actualParameters)
                .getAppParameters().toArray(new org.enhydra.shark.api.internal.toolagent.AppParameter[0]);
    }

    /** Removes the test's document classes of that prefix (again, when another test's work on the archive tables gets in the way). */
    public static void dropClasses(String prefix) throws InterruptedException {
        for (int attempt = 1;; attempt++) {
            try {
                com.valdador.cuf.common.documents.Archive.drop(prefix);
                return;
            } catch (org.springframework.dao.ConcurrencyFailureException e) {
                if (attempt == 5) {
                    throw e;
                }
                Thread.sleep(500L * attempt);
            }
        }
    }

    private static void position(JdbcTemplate db, String symbol, String user, String higher) {
        db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, higherpositionid, organizationalunitid)"
                + " SELECT ?, ?, u.objectid, (SELECT id FROM pm_positions WHERE positionsymbol = ?),"
                + " (SELECT id FROM pm_organizationalunits WHERE organizationalunitsymbol = 't17_ou') FROM usertable u WHERE u.userid = ?",
                symbol, symbol, higher, user);
    }

    private static void clear(JdbcTemplate db) {
        db.update("DELETE FROM pm_position_role WHERE roleid IN (SELECT id FROM pm_roles WHERE roleid LIKE 't17\\_%')");
        db.update("DELETE FROM pm_roles WHERE roleid LIKE 't17\\_%'");
        db.update("UPDATE pm_organizationalunits SET directorpositionid = NULL WHERE organizationalunitsymbol LIKE 't17\\_%'");
        db.update("UPDATE pm_positions SET higherpositionid = NULL WHERE positionsymbol LIKE 't17\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 't17\\_%'");
        db.update("DELETE FROM pm_organizationalunits WHERE organizationalunitsymbol LIKE 't17\\_%'");
        db.update("DELETE FROM usertable WHERE userid LIKE 't17\\_%'");
        db.update("DELETE FROM pm_cust_swd_zaklad WHERE zaklad LIKE 't17\\_%' OR zaklad = 'T17_Z3'");
        db.update("DELETE FROM pm_cust_swd_kategoriezaklad WHERE zaklad LIKE 't17\\_%'");
        db.update("DELETE FROM pm_cust_swd_akceptacja WHERE zaklad LIKE 't17\\_%'");
        db.update("DELETE FROM pm_cust_swd_kategoriekonta WHERE zaklad LIKE 't17\\_%'");
        db.update("DELETE FROM v_mxsupplierinfo WHERE oddzial LIKE 't17%'");
    }

    private Plants() {
    }
}
