/*
 * Runs the "acc_export" process of accounting.xpdl on one invoice's variables and checks,
 * character for character, the text block it appends to the accounting import file. It also checks
 * static helpers of ExportData and ManageFileSections. The Shark properties TEMPLATE_PATH and
 * INTEGRATION_FILE_PATH are shared state: files() keeps their configured values, settings() points
 * the output at a fresh file in a temporary folder before each test, and delete() removes the
 * folder and restores both. The output is read as windows-1250, and invoice() builds variants of
 * the base invoice by replacing single variables.
 */
package com.valdador.client.automatictask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.client.invoices.integration.ManageFileSections;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExportDataTest {

    /**
     * Process definition that every process in these tests is started from.
     */
    private static final String XPDL = "accounting.xpdl";
    /**
     * The import file is read in this charset; reading it in another would change the non-ASCII
     * letters of the address and break the exact comparisons.
     */
    private static final Charset CP1250 = Charset.forName("windows-1250");
    private static File folder;
    private static File template;
    private static File output;
    /**
     * The configured output path, kept so delete() can put it back after the tests have redirected
     * it.
     */
    private static String shippedOutput;

    /** The invoice: two cost accounts (the second the supplier's own), a cost centre starting with 5, two VAT rates. */
    private static final String[] INVOICE = {"nr_dostawcy=15", "kontrahent_powiazany=0", "dostawca=ACME", "adres=ul. D\u0142uga 1\nGda\u0144sk",
            "nip=123-456-78-90", "konto=401-x;202-2-1-15", "kwota_czastkowa=100.00;23.00", "nr_mpk=501;", "opis_pozycji=Papier;Usluga",
            "nr_kontahenta_rownolegl=7;8", "kotrah_zap_rown=a;b", "pracownik_zapisu_rowno=c;d", "kwota_brutto_pln=123", "kwota_netto_pln=100",
            "kurs_waluty=1", "kwota_brutto_w_walucie=123", "kwota_netto_w_walucie=100", "opis_dokumentu_kosztowe=FV 1", "stawka_vat=23%;ZW",
            "kwota_netto_podstawa=100.00;0", "vat_netto=23.00;0", "data_wystawienia_dokume=2024-05-01", "termin_platnosci=2024-05-15",
            "id_dokumentu=DOC-1", "waluta=PLN", "rodzaj_dokumentu=Faktura kosztowa", "data_ksiegowania=2024-05-02",
            "data_wykonania_uslugi=2024-04-30", "numer_faktury=FV/1", "termin_wplywu_dokumentu=2024-05-03", "nr_faktury_korygowanej=-",
            "data_faktury_korygowane=-"};

    /**
     * The text one run of the base invoice is expected to append. The newline inside adres comes
     * out as a space, the two konto entries and cost centre 501 give Zapis lines numbered 1 to 5,
     * and each of the two stawka_vat entries gives its own Rejestr, ZW with -1.0.
     */
    private static final String BLOCK = "\nKontrahent{15;ACME;ul. D\u0142uga 1 Gda\u0144sk;123-456-78-90;PL1234567890;0;Krajowy;PL}\n"
            + "Dokument{DOC-1;FVZ;202-2-1;1.0;23.0;23.0;2024-05-15;-1;2024-04-30\n"
            + "\tZapis{WN;100.00;401-15;1;FV 1;0;0}\n\tZapis{MA;123.0;202-2-1-15;2;FV 1;0;0}\n\tZapis{WN;23.0;221-2;3;FV 1;0;0}\n"
            + "\tZapis{WN;100.00;501;4;Papier;1;33}\n\tZapis{MA;100.00;490;5;Papier;1;33}\n"
            + "\n\tRejestr{23%;23;100.00;23.00;123.0;2024-05-01}\n\n\tRejestr{ZW;-1.0;0;0;0.0;2024-05-01}\n\n}\n";

    @BeforeAll
    static void files() throws Exception {
        // The harness is set up before any Shark property is read below.
        Platform.harness();
        // A fresh temporary folder per test class, so the import file is never written to the
        // configured location.
        folder = Files.createTempDirectory("acc_fk").toFile();
        // the template of Shark.conf (WEB-INF/templates, copied by scripts/db.sh)
        template = new File(Shark.getInstance().getProperties().getProperty("TEMPLATE_PATH"));
        // Not created here; it exists only after a process has written to it.
        output = new File(folder, "import.txt");
        shippedOutput = Shark.getInstance().getProperties().getProperty("INTEGRATION_FILE_PATH");
    }

    @AfterAll
    static void delete() {
        // Deletes the folder's direct entries, then the folder itself. Restoring the properties
        // afterwards matters because Shark's properties stay in place for later tests of the same
        // run.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        Properties settings = Shark.getInstance().getProperties();
        settings.setProperty("INTEGRATION_FILE_PATH", shippedOutput);
        // errorPaths points TEMPLATE_PATH at a missing file, so the value kept in files() is
        // written back.
        settings.setProperty("TEMPLATE_PATH", template.getPath());
    }

    @BeforeEach
    void settings() {
        // Removing the file gives each test an empty start. The exact equality of appended blocks
        // and the check in errorPaths that nothing was written both rely on this.
        output.delete();
        // Both paths are reset before each test because errorPaths redirects them to a directory
        // and to a missing template.
        Shark.getInstance().getProperties().setProperty("INTEGRATION_FILE_PATH", output.getPath());
        Shark.getInstance().getProperties().setProperty("TEMPLATE_PATH", template.getPath());
    }

    /**
     * Returns the base invoice with each "name=value" change replacing the variable of that name.
     * For example, invoice("nr_mpk=501") drops "nr_mpk=501;" and appends "nr_mpk=501", so replaced
     * variables move to the end of the array.
     */
    private static String[] invoice(String... changes) {
        List<String> variables = new ArrayList<String>(List.of(INVOICE));
        for (String change : changes) {
            // The prefix includes the '=', so "kwota_brutto_pln=" does not also remove
            // "kwota_brutto_w_walucie". A change without '=' gives an empty prefix and removes
            // every variable.
            variables.removeIf(variable -> variable.startsWith(change.substring(0, change.indexOf('=') + 1)));
            variables.add(change);
        }
        return variables.toArray(new String[0]);
    }

    @Test
    void theProcessAppendsTheInvoicesBlockToTheAccountingImportFile() throws Exception {
        // The export is already on disk when startProcessOf returns the process id, as the next
        // line reads the file at once.
        String process = Platform.startProcessOf(XPDL, "acc_export", INVOICE);
        assertEquals(BLOCK, Files.readString(output.toPath(), CP1250));
        // The greedy ".*_" strips everything up to the last underscore, so the process is expected
        // to wait at an activity whose id ends in "_check".
        assertEquals("check", Platform.openActivity(process).replaceAll(".*_", ""));
        // A second run appends a second identical block instead of overwriting the file.
        Platform.startProcessOf(XPDL, "acc_export", INVOICE);
        assertEquals(BLOCK + BLOCK, Files.readString(output.toPath(), CP1250));
    }

    @Test
    void postingRules() throws Exception {
        // a related supplier's account, a correcting invoice, no VAT, and a cost centre not starting with 5 (posted against the cost account)
        Platform.startProcessOf(XPDL, "acc_export", invoice("kontrahent_powiazany=1", "rodzaj_dokumentu=Faktura koryguj\u0105ca",
                "konto=402", "kwota_czastkowa=100", "nr_mpk=3x", "opis_pozycji=Tonery", "nr_kontahenta_rownolegl=9", "kotrah_zap_rown=a",
                "pracownik_zapisu_rowno=b", "kwota_brutto_pln=100", "stawka_vat=NP", "kwota_netto_podstawa=100", "vat_netto=0"));
        // Expected block for a related supplier (account 202-1-1) and a correcting invoice (FKZ).
        // The fifth and sixth Dokument values match gross minus net: in PLN 100 − 100 = 0.0, and
        // in currency 123 − 100 = 23.0, because the currency amounts keep their base values. With
        // one rate there is a single Rejestr.
        assertEquals("\nKontrahent{15;ACME;ul. D\u0142uga 1 Gda\u0144sk;123-456-78-90;PL1234567890;0;Krajowy;PL}\n"
                + "Dokument{DOC-1;FKZ;202-1-1;1.0;0.0;23.0;2024-05-15;-1;2024-04-30\n"
                + "\tZapis{WN;100;402;1;FV 1;0;0}\n\tZapis{MA;100.0;202-1-1-15;2;FV 1;0;0}\n"
                + "\tZapis{WN;100;402;3;FV 1;1;33}\n\tZapis{MA;100;39;4;Tonery;1;33}\n"
                + "\n\tRejestr{NP;-2.0;100;0;100.0;2024-05-01}\n\n}\n", Files.readString(output.toPath(), CP1250));

        // Rates are expected as plain numbers. "zw" gives -1.0 in lower case as well as in BLOCK's
        // upper case, "NP" gives -2.0, and an unlisted rate such as "7%" gives "0".
        assertEquals(List.of("0", "5", "8", "23", "-1.0", "-2.0", "0"), List.of(ExportData.convertStawkaVatToNum("0%"),
                ExportData.convertStawkaVatToNum("5%"), ExportData.convertStawkaVatToNum("8%"), ExportData.convertStawkaVatToNum("23%"),
                ExportData.convertStawkaVatToNum("zw"), ExportData.convertStawkaVatToNum("NP"), ExportData.convertStawkaVatToNum("7%")));
        // Only "1" selects 202-1-1; any other value, a blank or null included, gives 202-2-1.
        assertEquals(List.of("202-1-1", "202-2-1", "202-2-1", "202-2-1"), List.of(ExportData.getKontoDostawcy("1"),
                ExportData.getKontoDostawcy("2"), ExportData.getKontoDostawcy(" "), ExportData.getKontoDostawcy(null)));
    }

    @Test
    void amountsWithCentsAccountsWithXAndTextsWithADollarSignAreWrittenAsTheyAre() throws Exception {
        // "nr_mpk=3x;" keeps the list two entries long to match konto. A '$' is special in Java
        // regex replacement strings, and the test expects it written literally.
        Platform.startProcessOf(XPDL, "acc_export", invoice("kwota_brutto_pln=123.45", "kwota_brutto_w_walucie=123.45", "nr_mpk=3x;",
                "opis_pozycji=Papier $5;Usluga", "kwota_netto_podstawa=100.10;0", "vat_netto=23.02;0"));
        String written = Files.readString(output.toPath(), CP1250);
        // 123.45 − 100 = 23.45 in both currencies, kept with its cents.
        assertTrue(written.contains("Dokument{DOC-1;FVZ;202-2-1;1.0;23.45;23.45;"), written);
        // With cost centre "3x" the VAT posting comes third, and the first item's pair is posted
        // against 401-15 and 37, numbered 4 and 5.
        assertTrue(written.contains("\tZapis{WN;23.45;221-2;3;FV 1;0;0}\n\tZapis{WN;100.00;401-15;4;FV 1;1;33}\n"
                + "\tZapis{MA;100.00;37;5;Papier $5;1;33}\n"), written);
        // The Rejestr gross is base plus VAT: 100.10 + 23.02 = 123.12.
        assertTrue(written.contains("\tRejestr{23%;23;100.10;23.02;123.12;"), written);
    }

    @Test
    void sectionRules() throws Exception {
        ManageFileSections sections = new ManageFileSections(template.getPath());
        // The Zapis section is looked up inside the text of the Dokument section of the same
        // template the process uses.
        assertEquals("{<mod_strona>;<mod_kwota>;<mod_konto>;<mod_lp>;<mod_opis>;<mod_poz>;<mod_zapis_rownolegly>}",
                sections.getSectionFromContent(sections.getSection("Dokument"), "Zapis"));
        // braces pair up, also right after the opening one
        assertEquals("{}", sections.getSectionFromContent("X{}", "X"));
        // The result runs from the brace after the name to its matching closing brace, counting
        // nested pairs.
        assertEquals("{{a}}", sections.getSectionFromContent("X{{a}}Y", "X"));
        // Stops at the brace that closes the first one, so the unmatched "B{" after it is ignored.
        assertEquals("{x{y}z}", sections.getSectionFromContent("A{x{y}z}B{", "A"));
        // A name not in the content gives null.
        assertNull(sections.getSectionFromContent("A{x}", "B"));
        // a replaced section keeps its name; a missing one gives ""
        assertEquals("pre A[new] post", sections.replaceSectionInContent("pre A{old{x}} post", "A", "[new]"));
        // A missing name yields "", not the unchanged content.
        assertEquals("", sections.replaceSectionInContent("pre A{old} post", "B", "[new]"));
    }

    @Test
    void errorPaths() throws Exception {
        // a date not in yyyy-MM-dd: the application fails and nothing is written
        assertThrows(Exception.class, () -> Platform.startProcessOf(XPDL, "acc_export", invoice("termin_platnosci=15.05.2024")));
        // The date is expected to fail before the import file is opened.
        assertFalse(output.exists());
        // lists of different lengths
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Platform.startProcessOf(XPDL, "acc_export",
                invoice("nr_mpk=501")));
        // the import file cannot be written: the application fails
        Shark.getInstance().getProperties().setProperty("INTEGRATION_FILE_PATH", folder.getPath());
        // Between the two cases, the lists case leaves nr_mpk with one entry against konto's two.
        // Here the output path names the temporary folder itself, a directory that cannot be
        // opened as a file.
        assertThrows(Exception.class, () -> Platform.startProcessOf(XPDL, "acc_export", INVOICE));
        // no template
        Shark.getInstance().getProperties().setProperty("TEMPLATE_PATH", new File(folder, "missing.txt").getPath());
        assertThrows(Exception.class, () -> Platform.startProcessOf(XPDL, "acc_export", INVOICE));
        // The constructor alone reads the template, so a missing file already fails there.
        assertThrows(Exception.class, () -> new ManageFileSections(new File(folder, "missing.txt").getPath()));
    }
}
