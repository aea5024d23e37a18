/*
 * Runs the structure import tasks as scheduled tasks with key=value parameters and checks what
 * they leave in the shared tables, read back through ImportedStructure. Before each test, every
 * imp_ row is deleted and the imp_approver role recreated. The ImportOrgStructure tests build a
 * four-sheet workbook whose users sheet gets the rows each test passes. The ImportStructure tests
 * write rows of ROWS, in the column order of KEYS, either to one Struktura sheet or to a database
 * table read through a columns list.
 */
package com.valdador.cuf.plannedtask.administration;

import static com.valdador.cuf.plannedtask.administration.ImportedStructure.groupsOf;
import static com.valdador.cuf.plannedtask.administration.ImportedStructure.position;
import static com.valdador.cuf.plannedtask.administration.ImportedStructure.positionsOf;
import static com.valdador.cuf.plannedtask.administration.ImportedStructure.row;
import static com.valdador.cuf.plannedtask.administration.ImportedStructure.unit;
import static com.valdador.cuf.plannedtask.administration.ImportedStructure.user;
import static com.valdador.cuf.plannedtask.administration.ImportedStructure.workbook;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.cuf.plannedtask.administration.structure.exception.StructureValidationException;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The structure imports: ImportOrgStructure (four-sheet workbook, validated) and ImportStructure
 * (one row per user position, from an Excel file or a database table). OVERRIDE mode deletes
 * everything the input lacks, in the database the tests share with others, so it is not run here.
 */
class StructureImportsTest {

    /**
     * Fully qualified names of the import methods, which Platform.run runs as scheduled tasks.
     */
    private static final String ORG = "com.valdador.cuf.plannedtask.administration.structure.ImportOrgStructure.importStructure";
    private static final String EXCEL = "com.valdador.cuf.plannedtask.administration.ImportStructure.importStructure";
    private static final String DB = "com.valdador.cuf.plannedtask.administration.ImportStructure.importStructureFromDb";
    /**
     * Header of the Struktura sheet; ROWS and the columns parameter of the database test follow
     * the same fifteen-column order.
     */
    private static final String[] KEYS = {"userName", "password", "email", "firstName", "lastName", "number", "groups", "positionSymbol",
            "positionName", "higherPositionSymbol", "roles", "organizationalUnitName", "organizationalUnitSymbol", "directorPositionSymbol",
            "higherOrganizationalUnitSymbol"};

    @BeforeEach
    void clean() {
        ImportedStructure.delete();
    }

    private static File orgWorkbook(String[]... users) throws Exception {
        // Groups, units and positions, then a users sheet holding only its header. imp_sub lies
        // under imp_ou, and imp_p_clerk reports to imp_p_boss and carries the role in
        // package:process:role form.
        Object[] sheets = {"Grupy", row("Nazwa", "Opis"), row("imp_staff", "Staff"), row("imp_boss", null),
                "Jednostki organizacyjne", row("Nazwa", "Symbol", "Jednostka nadrzędna", "Stanowisko kierownicze"),
                row("Dział", "imp_ou", null, "imp_p_boss"), row("Zespół", "imp_sub", "imp_ou", null),
                "Stanowiska", row("Nazwa", "Symbol", "Stanowisko nadrzędne", "Jednostka organizacyjna", "Role"),
                row("Kierownik", "imp_p_boss", null, "imp_ou", null),
                row("Referent", "imp_p_clerk", "imp_p_boss", "imp_sub", "tests:orders:imp_approver"),
                "Użytkownicy", row("Login", "Imię", "Nazwisko", "Hasło", "Email", "Nr", "Grupy", "Stanowiska")};
        // Appends each user row after the users header, which is the last item of sheets.
        Object[] all = new Object[sheets.length + users.length];
        System.arraycopy(sheets, 0, all, 0, sheets.length);
        System.arraycopy(users, 0, all, sheets.length, users.length);
        return workbook(all);
    }

    private static void run(String task, String... parameters) throws Exception {
        // No process is passed, so the task works from its parameters alone.
        Platform.run(Kind.SCHEDULED_TASK, task, null, parameters);
    }

    @Test
    void orgStructureWorkbookIsWritten() throws Exception {
        // The login IMP_Ala is expected back as imp_ala, and Bob's missing e-mail gives an empty
        // field. imp_sub has a higher unit but no director; imp_ou has a director but no higher
        // unit.
        File file = orgWorkbook(row("IMP_Ala", "Ala", "Kot", "secret", "ala@imp.pl", "1", "imp_staff;imp_boss", "imp_p_clerk"),
                row("imp_bob", "Bob", "Szef", null, null, null, "imp_boss", "imp_p_boss"));
        // read_mode is given in lowercase here and in uppercase in the other tests; the two extra
        // keys are left empty.
        run(ORG, "path_to_excel_file=" + file, "read_mode=standard", "Unused_users=", "Assign_users_tasks=");
        assertEquals("Ala|Kot|ala@imp.pl", user("imp_ala"));
        assertEquals(List.of("imp_boss", "imp_staff"), groupsOf("imp_ala"));
        assertEquals(List.of("imp_p_clerk"), positionsOf("imp_ala"));
        assertEquals(List.of("imp_p_boss"), positionsOf("imp_bob"));
        assertEquals("Referent|imp_p_boss|imp_sub|imp_approver", position("imp_p_clerk"));
        assertEquals("Zespół|imp_ou|", unit("imp_sub"));
        assertEquals("Dział||imp_p_boss", unit("imp_ou"));
    }

    @Test
    void orgStructureAppendAddsOnlyWhatIsMissing() throws Exception {
        run(ORG, "path_to_excel_file=" + orgWorkbook(row("imp_bob", "Bob", "Szef", null, null, null, "imp_boss", "imp_p_boss")),
                "read_mode=STANDARD");
        // Bob comes back with another first name, another group and no position, and Ala is new.
        // After APPEND Bob keeps his first name and imp_boss, and only Ala is added.
        File file = orgWorkbook(row("imp_bob", "Robert", "Szef", null, null, null, "imp_staff", null),
                row("imp_ala", "Ala", "Kot", null, null, null, "imp_staff", "imp_p_clerk"));
        run(ORG, "path_to_excel_file=" + file, "read_mode=APPEND");
        assertEquals("Bob|Szef|", user("imp_bob"));
        assertEquals(List.of("imp_boss"), groupsOf("imp_bob"));
        assertEquals(List.of("imp_p_clerk"), positionsOf("imp_ala"));
    }

    @Test
    void orgStructureTakesAnAddressWithCapitalsAndAHyphenatedDomain() throws Exception {
        // Capitals and a hyphen in the domain must pass the e-mail check and be stored as typed.
        run(ORG, "path_to_excel_file=" + orgWorkbook(row("imp_ala", "Ala", "Kot", null, "Ala.Kot@IMP-firma.pl", null, "imp_staff",
                "imp_p_clerk")), "read_mode=STANDARD");
        assertEquals("Ala|Kot|Ala.Kot@IMP-firma.pl", user("imp_ala"));
    }

    @Test
    void orgStructureWithErrorsIsNotWritten() throws Exception {
        // A bad address, an unknown position, a duplicate login and an unknown group make
        // validation fail, and nothing is written, not even Ala.
        File file = orgWorkbook(row("imp_ala", "Ala", "Kot", null, "not-an-address", null, "imp_staff", "imp_p_clerk;imp_p_none"),
                row("imp_ala", "Ala", "Bis", null, null, null, "imp_nogroup", null));
        assertThrows(StructureValidationException.class, () -> run(ORG, "path_to_excel_file=" + file, "read_mode=STANDARD"));
        assertNull(user("imp_ala"));
        assertThrows(IllegalArgumentException.class, () -> run(ORG, "path_to_excel_file=" + orgWorkbook(), "read_mode=MERGE"));
    }

    private static String[] structureRow(String... values) {
        return values;
    }

    /**
     * Bob holds the boss position in imp_ou. Ala has two rows, one per position, each repeating
     * her user data. Null fields stay absent in the sheet and become NULL in the table.
     */
    private static final String[][] ROWS = {
            structureRow("imp_bob", "pw", "bob@imp.pl", "Bob", "Szef", "2", "imp_boss", "imp_p_boss", "Kierownik", null, null,
                    "Dział", "imp_ou", "imp_p_boss", null),
            structureRow("imp_ala", null, "ala@imp.pl", "Ala", "Kot", "1", "imp_staff", "imp_p_clerk", "Referent", "imp_p_boss",
                    "tests:orders:imp_approver", "Zespół", "imp_sub", null, "imp_ou"),
            structureRow("imp_ala", null, "ala@imp.pl", "Ala", "Kot", "1", "imp_staff", "imp_p_deputy", "Zastępca", "imp_p_boss",
                    null, "Dział", "imp_ou", null, null)};

    @Test
    void structureFromExcelIsWritten() throws Exception {
        // Lays out the sheet name, then the KEYS header, then every ROWS entry, as workbook
        // expects them.
        Object[] sheet = new Object[ROWS.length + 1];
        sheet[0] = KEYS;
        System.arraycopy(ROWS, 0, sheet, 1, ROWS.length);
        Object[] all = new Object[sheet.length + 1];
        all[0] = "Struktura";
        System.arraycopy(sheet, 0, all, 1, sheet.length);
        run(EXCEL, "path_to_excel_file=" + workbook(all), "read_mode=STANDARD");
        // Ala's two rows give her both positions, and her first row gives the clerk position its
        // higher position, unit and role.
        assertEquals(List.of("imp_p_clerk", "imp_p_deputy"), positionsOf("imp_ala"));
        assertEquals(List.of("imp_p_boss"), positionsOf("imp_bob"));
        assertEquals("Referent|imp_p_boss|imp_sub|imp_approver", position("imp_p_clerk"));
        assertEquals("Zespół|imp_ou|", unit("imp_sub"));
        // Ala's rows come first (sorted by login) and create imp_ou as her unit's higher unit, without a name; Bob's row
        // then finds the unit and sets only its director.
        assertEquals("||imp_p_boss", unit("imp_ou"));
        // Her group appears on both rows but yields a single membership.
        assertEquals(List.of("imp_staff"), groupsOf("imp_ala"));
        // A sheet with only the header makes the task throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> run(EXCEL, "path_to_excel_file=" + workbook("Struktura", KEYS), "read_mode=STANDARD"));
    }

    @Test
    void appendPlacesANewPositionInAnExistingUnit() throws Exception {
        // Bob's STANDARD run creates imp_ou. The APPEND run of Ala's deputy row places the new
        // position in that unit under imp_p_boss, without roles.
        run(EXCEL, "path_to_excel_file=" + workbook("Struktura", KEYS, ROWS[0]), "read_mode=STANDARD");
        run(EXCEL, "path_to_excel_file=" + workbook("Struktura", KEYS, ROWS[2]), "read_mode=APPEND");
        assertEquals("Zastępca|imp_p_boss|imp_ou|", position("imp_p_deputy"));
    }

    @Test
    void appendGivesANewUserAnExistingPositionAsItIs() throws Exception {
        // Ala's row creates imp_p_boss only as her higher position, with no name, unit or roles.
        // Appending Bob's row gives him that position but leaves its fields as they were, so all
        // four come back empty.
        run(EXCEL, "path_to_excel_file=" + workbook("Struktura", KEYS, ROWS[1]), "read_mode=STANDARD");
        run(EXCEL, "path_to_excel_file=" + workbook("Struktura", KEYS, ROWS[0]), "read_mode=APPEND");
        assertEquals(List.of("imp_p_boss"), positionsOf("imp_bob"));
        assertEquals("|||", position("imp_p_boss"));
    }

    @Test
    void rowsOfTheNextUserAreImportedWhenAUserHeldMorePositionsBefore() throws Exception {
        // Ala exists beforehand with imp_p_old, and her two rows come before Bob's in the sheet.
        // The STANDARD run adds her new positions without removing imp_p_old and still goes on to
        // import Bob.
        Platform.db().update("INSERT INTO usertable (userid, firstname, lastname, active) VALUES ('imp_ala', 'Ala', 'Kot', 1)");
        Platform.db().update("INSERT INTO pm_positions (positionname, positionsymbol, userid) SELECT 'Stare', 'imp_p_old', objectid"
                + " FROM usertable WHERE userid = 'imp_ala'");
        Object[] all = {"Struktura", KEYS, ROWS[1], ROWS[2], ROWS[0]};
        run(EXCEL, "path_to_excel_file=" + workbook(all), "read_mode=STANDARD");
        assertEquals(List.of("imp_p_clerk", "imp_p_deputy", "imp_p_old"), positionsOf("imp_ala"));
        assertEquals(List.of("imp_p_boss"), positionsOf("imp_bob"));
    }

    @Test
    void structureFromDatabaseTableIsWritten() throws Exception {
        // A table left by an earlier run is dropped before it is recreated with column names
        // unlike KEYS.
        Platform.db().update("DROP TABLE IF EXISTS imp_people");
        Platform.db().update("CREATE TABLE imp_people (login VARCHAR(50), pass VARCHAR(50), mail VARCHAR(50), fname VARCHAR(50),"
                + " lname VARCHAR(50), nr VARCHAR(50), grps VARCHAR(50), psym VARCHAR(50), pname VARCHAR(50), hpsym VARCHAR(50),"
                + " roles VARCHAR(100), ouname VARCHAR(50), ousym VARCHAR(50), dirsym VARCHAR(50), housym VARCHAR(50))");
        for (String[] row : ROWS) {
            // The cast passes the String array as the parameter list itself, one value per
            // placeholder.
            Platform.db().update("INSERT INTO imp_people VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", (Object[]) row);
        }
        // The connection settings point at the local workflow database; columns lists the table's
        // columns in KEYS order, separated by ';'.
        run(DB, "dbtype=postgresql", "dburl=localhost", "dbport=5432", "dbname=workflow", "tablename=imp_people", "dbusername=workflow",
                "dbpass=workflow", "read_mode=STANDARD",
                "columns=login;pass;mail;fname;lname;nr;grps;psym;pname;hpsym;roles;ouname;ousym;dirsym;housym");
        assertEquals(List.of("imp_p_clerk", "imp_p_deputy"), positionsOf("imp_ala"));
        assertEquals("Bob|Szef|bob@imp.pl", user("imp_bob"));
        assertEquals("Referent|imp_p_boss|imp_sub|imp_approver", position("imp_p_clerk"));
        Platform.db().update("DROP TABLE imp_people");
    }
}
