/*
 * Sets up and tears down the database rows that the P0010 invoice tests run against, and gives
 * those tests two helpers. load first deletes every earlier plt_ row through clear, then inserts
 * the users, the unit and its positions (each through position, superior before subordinate), the
 * role link, plants, VAT codes, categories, thresholds, description lines and suppliers. The
 * inserts run in an order where each row's lookups find the rows they need. runTool runs one
 * tool-agent application through the ComponentInvoker bean, and dropClasses removes document
 * classes by prefix, retrying while the archive is busy.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.web.Platform;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Test data of the P0010 invoice processes, all named plt_: users in a small structure (plt_opis
 * describes invoices, his superior plt_szef holds the role manager_fabryki, plt_dyr directs the unit
 * "plt Dzial", plt_buyer buys, plt_akc and plt_dod accept), two plants of that unit (plt_Z1 with the
 * categories Biuro and Paliwo, plt_Z2), acceptance thresholds, description lines and suppliers.
 */
public final class Plants {

    public static final String UNIT = "plt Dzial";

    /**
     * Synchronized so that two callers in one JVM cannot interleave the deletes of clear with each
     * other's inserts.
     */
    public static synchronized void load() throws Exception {
        Platform.harness();
        JdbcTemplate db = Platform.db();
        clear(db);
        for (String user : new String[] {"plt_opis", "plt_szef", "plt_dyr", "plt_buyer", "plt_akc", "plt_dod"}) {
            db.update("INSERT INTO usertable (userid, firstname, lastname, email) VALUES (?, ?, ?, ?)", user, "Jan", user.substring(4),
                    user + "@plt.example");
        }
        db.update("INSERT INTO pm_organizationalunits (organizationalunitname, organizationalunitsymbol) VALUES (?, 'plt_ou')", UNIT);
        // Positions come after the users and the unit, whose ids they look up; plt_p_szef is
        // inserted before plt_p_opis because opis takes szef as its higher position.
        position(db, "plt_p_szef", "plt_szef", null);
        position(db, "plt_p_opis", "plt_opis", "plt_p_szef");
        position(db, "plt_p_dyr", "plt_dyr", null);
        position(db, "plt_p_buyer", "plt_buyer", null);
        position(db, "plt_p_akc", "plt_akc", null);
        position(db, "plt_p_dod", "plt_dod", null);
        // Set only after plt_p_dyr exists, since the director column holds that position's id.
        db.update("UPDATE pm_organizationalunits SET directorpositionid = (SELECT id FROM pm_positions WHERE positionsymbol = 'plt_p_dyr')"
                + " WHERE organizationalunitsymbol = 'plt_ou'");
        db.update("INSERT INTO pm_roles (packageid, roleid, rolename) VALUES ('plt', 'plt_manager', 'manager_fabryki')");
        db.update("INSERT INTO pm_position_role (positionid, roleid) SELECT p.id, r.id FROM pm_positions p, pm_roles r"
                + " WHERE p.positionsymbol = 'plt_p_szef' AND r.roleid = 'plt_manager'");
        db.update("INSERT INTO pm_cust_swd_zaklad (zaklad, oddzial, company, division, library, licznik, stanowisko, facility, dnsname,"
                + " dbusername, dbpassword) VALUES ('plt_Z1', ?, '100', 'PLT', 'plt_mvx', '3', 'plt_p_opis', 'F17', 'MOVEX', 'workflow',"
                + " 'workflow'), ('plt_Z2', ?, '200', 'T27', 'plt_mvx', '2', 'plt_p_opis', 'F27', 'MOVEX', 'workflow', 'workflow')", UNIT, UNIT);
        // A third plant in another branch; its uppercase name does not match clear's lowercase
        // plt\_ pattern, so clear deletes it by name.
        db.update("INSERT INTO pm_cust_swd_zaklad (zaklad, oddzial, facility) VALUES ('PLT_Z3', 'plt PRN', 'F37')");
        // The VAT rows are not part of clear, so they are removed here, just before they are
        // inserted again.
        db.update("DELETE FROM pm_cust_swd_vat WHERE kodvat LIKE 'PLT%'");
        db.update("INSERT INTO pm_cust_swd_vat (kodvat, kontovat) VALUES ('PLTV23', '221-23'), ('PLTV8', '221-08')");
        // Paliwo has no buyer and no acceptor positions, while Biuro lists its two acceptor
        // positions in one comma-separated value.
        db.update("INSERT INTO pm_cust_swd_kategoriezaklad (zaklad, kategoria, zakupujacy, stanowisko) VALUES"
                + " ('plt_Z1', 'Paliwo', NULL, NULL), ('plt_Z1', 'Biuro', 'plt_p_buyer', 'plt_p_akc,plt_p_dod')");
        db.update("INSERT INTO pm_cust_swd_akceptacja (zaklad, kategoria, kwgraniczna, kodakceptacji_1, kodakceptacji_2, \"stAkcGlowna\","
                + " \"stAkcDodatkowa\") VALUES ('plt_Z1', 'Biuro', '1000', '3', '7', 'plt_p_akc', 'plt_p_dod'),"
                + " ('plt_Z1', 'Paliwo', '500', '2', '8', NULL, 'plt_p_dod')");
        // Biuro has two rows in column 1 (401-01 and 401-02) and one each in columns 2 and 3;
        // Paliwo has a single row, in column 4.
        db.update("INSERT INTO pm_cust_swd_kategoriekonta (zaklad, kategoria, opis, nrkolumny) VALUES ('plt_Z1', 'Biuro', '401-01', 1),"
                + " ('plt_Z1', 'Biuro', 'MPK-7', 2), ('plt_Z1', 'Biuro', 'W1', 3), ('plt_Z1', 'Biuro', '401-02', 1), ('plt_Z1', 'Paliwo', 'X', 4)");
        // Three suppliers sit in the test unit and S4 sits in the branch plt Inny, which clear
        // also removes because its supplier pattern is plt% without the underscore.
        db.update("INSERT INTO v_mxsupplierinfo (oddzial, kluczdostawcy, nazwadostawcy, krajdostawcy, numernip, poleadresowe1,"
                + " poleadresowe2) VALUES (?, ' S1', 'Acme Polska', 'PL', '111', 'Ul. A 1', 'Warszawa'),"
                + " (?, 'S2', 'Acme Trade', 'DE', '222', 'Str. B 2', 'Berlin'), (?, 'S3', 'Beta', 'PL', '333', 'Ul. C 3', 'Krakow'),"
                + " ('plt Inny', 'S4', 'Acme Obcy', 'PL', '444', NULL, NULL)", UNIT, UNIT, UNIT);
    }

    /**
     * Runs a tool-agent application as the engine runs it for an automatic activity whose Tool has these actual
     * parameters; returns the AppParameters it was given, with the values it set.
     */
    public static org.enhydra.shark.api.internal.toolagent.AppParameter[] runTool(String className, String processId, String activityId,
            java.util.List<String> actualParameters) {
        try {
            // The checked exception of harness is wrapped in an IllegalStateException, so this
            // helper declares none.
            Platform.harness();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The parameters are read back from the invocation result after the run and copied into an
        // array.
        return com.valdador.pwfl.util.SpringContext.getBean(com.valdador.pwfl.workflow.invocable.ComponentInvoker.class)
                .runApplication(className, processId, activityId, new java.util.HashMap<String, Object>(), actualParameters)
                .getAppParameters().toArray(new org.enhydra.shark.api.internal.toolagent.AppParameter[0]);
    }

    /** Removes the test's document classes of that prefix (again, when another test's work on the archive tables gets in the way). */
    public static void dropClasses(String prefix) throws InterruptedException {
        // Tries at most five times: after failed attempts 1 to 4 it waits 500, 1000, 1500 and 2000
        // ms, and the fifth failure is rethrown.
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

    /**
     * The row comes from a SELECT over usertable, so nothing is inserted when the user id is not
     * there. When higher is null, the equality with NULL matches no position and higherpositionid
     * stays NULL. Every position lands in the unit plt_ou.
     */
    private static void position(JdbcTemplate db, String symbol, String user, String higher) {
        db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, higherpositionid, organizationalunitid)"
                + " SELECT ?, ?, u.objectid, (SELECT id FROM pm_positions WHERE positionsymbol = ?),"
                + " (SELECT id FROM pm_organizationalunits WHERE organizationalunitsymbol = 'plt_ou') FROM usertable u WHERE u.userid = ?",
                symbol, symbol, higher, user);
    }

    private static void clear(JdbcTemplate db) {
        // The backslash escapes the underscore, so LIKE matches only a literal plt_ prefix and
        // not, for example, pltX.
        db.update("DELETE FROM pm_position_role WHERE roleid IN (SELECT id FROM pm_roles WHERE roleid LIKE 'plt\\_%')");
        db.update("DELETE FROM pm_roles WHERE roleid LIKE 'plt\\_%'");
        // Links are cut and dependent rows removed before the rows they point to: role links
        // before roles, the unit's director and each position's superior before positions, and
        // positions before units and users.
        db.update("UPDATE pm_organizationalunits SET directorpositionid = NULL WHERE organizationalunitsymbol LIKE 'plt\\_%'");
        db.update("UPDATE pm_positions SET higherpositionid = NULL WHERE positionsymbol LIKE 'plt\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 'plt\\_%'");
        db.update("DELETE FROM pm_organizationalunits WHERE organizationalunitsymbol LIKE 'plt\\_%'");
        db.update("DELETE FROM usertable WHERE userid LIKE 'plt\\_%'");
        db.update("DELETE FROM pm_cust_swd_zaklad WHERE zaklad LIKE 'plt\\_%' OR zaklad = 'PLT_Z3'");
        db.update("DELETE FROM pm_cust_swd_kategoriezaklad WHERE zaklad LIKE 'plt\\_%'");
        db.update("DELETE FROM pm_cust_swd_akceptacja WHERE zaklad LIKE 'plt\\_%'");
        db.update("DELETE FROM pm_cust_swd_kategoriekonta WHERE zaklad LIKE 'plt\\_%'");
        db.update("DELETE FROM v_mxsupplierinfo WHERE oddzial LIKE 'plt%'");
    }

    private Plants() {
    }
}
