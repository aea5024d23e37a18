/*
 * Tests the ross-export application with transaction type client. It covers the package files
 * written to the folder of the ROSS_INTEGRATION_PATH setting, and the package and position numbers
 * stored in the process. start reads the folder from the Shark properties after the harness is up,
 * creates it and removes leftovers. clean deletes every client_ file and the export and period
 * sequences. invoice starts a process with one fixed booked invoice whose variables extra
 * "name=value" texts can replace, and export runs the application and returns the variables after
 * it. The tests read files named client_<period>_<stamp>_<TRA|TAX|POS>.odo, whose lines are fields
 * joined by ^.
 */
package com.valdador.client.applications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.client.ClientProcess;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The ROSS export on transaction type "client": it writes to the folder of the ROSS_INTEGRATION_PATH
 * setting, one package (files TRA, TAX, POS) a transaction type and accounting period.
 */
class RossExportTest {

    /**
     * The year of the test run, used in sequence names and as the two-digit package prefix;
     * exported dates come from the invoice variables instead.
     */
    private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

    private static File folder;

    @BeforeAll
    static void start() throws Exception {
        Platform.harness();
        // The setting is read from the Shark properties, which exist only after the harness has
        // started.
        folder = new File(Shark.getInstance().getProperties().getProperty("ROSS_INTEGRATION_PATH"));
        folder.mkdirs();
        clean();
    }

    @AfterAll
    static void clean() {
        for (File file : files("client_")) {
            file.delete();
        }
        // Drops the yearly package and position sequences the export creates and the per-period
        // sequences the tests create, such as client_p_3.
        Platform.db().update("DELETE FROM pm_sequences WHERE name LIKE 'integracja_ross_%' OR name LIKE 'client_%'");
    }

    /** The files of the folder whose names start so, by name. */
    private static List<File> files(String prefix) {
        List<File> found = new ArrayList<File>();
        for (File file : folder.listFiles()) {
            if (file.getName().startsWith(prefix)) {
                found.add(file);
            }
        }
        // Sorting by name orders packages of one period by their stamp, for example 20250101_0900
        // before 20250102_0900.
        found.sort((a, b) -> a.getName().compareTo(b.getName()));
        return found;
    }

    /** The lines of the package file of the period with that suffix (TRA, TAX or POS). */
    private static List<String> lines(String period, String suffix) throws Exception {
        // The trailing "_" in the prefix keeps period p6 from matching files of p66.
        for (File file : files("client_" + period + "_")) {
            if (file.getName().endsWith("_" + suffix + ".odo")) {
                return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("no " + suffix + " file for " + period);
    }

    /** A booked PLN invoice with two VAT rows and three decree rows (the third not for the ERP), of a period. */
    private static String invoice(String period, String... more) throws Exception {
        // The third decree row has wyslij_do_erp=nie, so it is left out of the export; "tak" and
        // "TAK" are both exported.
        List<String> variables = new ArrayList<String>(Arrays.asList("okres_ksiegowy=" + period, "data_wystawienia_dokume=2026-01-15",
                "data_platnosci=2026-02-14", "waluta=PLN", "kwota_brutto_pln=1230", "kwota_brutto_w_walucie=0", "total_kwota_vat=230",
                "typ_vat=V", "data_wplywu=2026-01-16", "numer_dokumentu=FV/1/2026", "numer_erp_kontrahenta=K100", "platnik=P1",
                "opis_dokumentu_do_erp=Usluga", "nr_dziennika_podawczego=DZ1", "kwota_netto_erp=800;200", "kod_podatku_vat=23;23",
                "kwota_vat_erp=184;46", "opis_dekretu=Koszt;VAT;Info", "numer_konta=400-01;221-00;999", "pln_dr=1000;230;",
                "pln_cr=;;", "currency_dr=;;", "currency_cr=;;", "wyslij_do_erp=tak;TAK;nie"));
        // Extra texts come later, and Platform.pairs keeps the last value of a name, so
        // "numer_dokumentu=FV/2/2026" replaces FV/1/2026.
        variables.addAll(Arrays.asList(more));
        return ClientProcess.start(variables.toArray(new String[0]));
    }

    private static Map<String, Object> export(String process, String transactionType) throws Exception {
        return ClientProcess.run(Kind.APPLICATION, "ross-export", process, "transactionType=" + transactionType, "packageNo=numer_paczki",
                "positionNo=id_pozycji", "commentError=false");
    }

    @Test
    void invoicesOfAPeriodGoIntoOnePackageOnePositionEach() throws Exception {
        Map<String, Object> first = export(invoice("p1"), "client");
        Map<String, Object> second = export(invoice("p1", "numer_dokumentu=FV/2/2026", "kwota_netto_erp=100", "kod_podatku_vat=8",
                "kwota_vat_erp=8", "opis_dekretu=Koszt", "numer_konta=400-02", "pln_dr=108", "pln_cr=", "wyslij_do_erp=tak"), "client");

        long yearly = Platform.db().queryForObject("SELECT current_value FROM pm_sequences WHERE name = ?", Long.class,
                "integracja_ross_" + YEAR);
        // The package number is the year's last two digits followed by the sequence value padded
        // to five digits, so value 12 in 2026 gives "2600012".
        assertEquals(YEAR.substring(2) + String.format("%05d", yearly), first.get("numer_paczki"), "the year's package number");
        assertEquals(first.get("numer_paczki"), second.get("numer_paczki"));
        long id = (Long) first.get("id_pozycji");
        // Both invoices share the period's package, and the second gets the next position number.
        assertEquals(id + 1, second.get("id_pozycji"));
        // Only three files means the second export appended to the first package instead of
        // starting another.
        assertEquals(3, files("client_p1_").size());
        assertEquals(List.of(id + "^K100^P1^20260115^20260214^FV/1/2026^Usluga^1230.0^PLN^230.0^V^20260116^DZ1",
                (id + 1) + "^K100^P1^20260115^20260214^FV/2/2026^Usluga^1230.0^PLN^230.0^V^20260116^DZ1"), lines("p1", "TRA"));
        assertEquals(List.of(id + "^800.0^23^184.0", id + "^200.0^23^46.0", (id + 1) + "^100.0^8^8.0"), lines("p1", "TAX"));
        // Account numbers lose their dash (400-01 becomes 40001), and POS amounts keep the form
        // given in pln_dr.
        assertEquals(List.of(id + "^Koszt^40001^1000^0", id + "^VAT^22100^230^0", (id + 1) + "^Koszt^40002^108^0"), lines("p1", "POS"));
    }

    @Test
    void foreignCurrencyInvoiceWithoutVatHasAnEmptyTaxFile() throws Exception {
        Map<String, Object> exported = export(invoice("p2", "waluta=EUR", "kwota_brutto_w_walucie=-300", "typ_vat=N",
                "numer_dokumentu=INV-2026-0000000001-CORRECTION-X", "currency_dr=300;;", "currency_cr=;70;"), "client");
        long id = (Long) exported.get("id_pozycji");
        // The document number is cut to its first 30 characters, dropping "-X". The gross amount
        // -300 is written as 300.0, and with typ_vat N the VAT total is 0.0.
        assertEquals(List.of(id + "^K100^P1^20260115^20260214^INV-2026-0000000001-CORRECTION^Usluga^300.0^EUR^0.0^N^20260116^DZ1"),
                lines("p2", "TRA"));
        assertEquals(List.of(), lines("p2", "TAX"));
        // The decree rows take their amounts from currency_dr and currency_cr here: 300 on the
        // debit side and 70 on the credit side.
        assertEquals(List.of(id + "^Koszt^40001^300^0", id + "^VAT^22100^0^70"), lines("p2", "POS"));
    }

    @ParameterizedTest
    @CsvSource({"p_3,7", "p5,8"})
    void withMoreThanOnePackageOfThePeriodTheNewestIsExtended(String period, int packageNo) throws Exception {
        // two packages of the period in the folder (the package number given, its position 4)
        for (String stamp : new String[] {"20250101_0900", "20250102_0900"}) {
            for (String suffix : new String[] {"TRA", "TAX", "POS"}) {
                // Each fake file holds its own stamp as its only line, so the assertions can tell
                // which package was extended.
                Files.write(new File(folder, "client_" + period + "_" + stamp + "_" + suffix + ".odo").toPath(), List.of(stamp));
            }
        }
        SequenceService sequences = SpringContext.getBean(SequenceService.class);
        // The period's package sequence holds packageNo. In 2026, packageNo 7 makes the position
        // sequence integracja_ross_pozycja_2600007 hold 4; the period p_3 also carries an
        // underscore in its own name.
        sequences.createSequence("client_" + period, packageNo, 1);
        sequences.createSequence("integracja_ross_pozycja_" + YEAR.substring(2) + "0000" + packageNo, 4, 1);

        Map<String, Object> exported = export(invoice(period), "client");
        assertEquals(YEAR.substring(2) + "0000" + packageNo, exported.get("numer_paczki"));
        // Position 4 was already taken, so the new invoice gets 5.
        assertEquals(5L, exported.get("id_pozycji"));
        // The older package is left as written, while the newest gets the new line after its
        // stamp.
        assertEquals(List.of("20250101_0900"), Files.readAllLines(new File(folder, "client_" + period + "_20250101_0900_TRA.odo").toPath()));
        assertEquals(List.of("20250102_0900", "5^K100^P1^20260115^20260214^FV/1/2026^Usluga^1230.0^PLN^230.0^V^20260116^DZ1"),
                Files.readAllLines(new File(folder, "client_" + period + "_20250102_0900_TRA.odo").toPath()));
    }

    @Test
    void aPeriodThatBeginsTheNameOfAnotherGetsAPackageOfItsOwn() throws Exception {
        for (String suffix : new String[] {"TRA", "TAX", "POS"}) {
            Files.write(new File(folder, "client_p66_20250101_0900_" + suffix + ".odo").toPath(), List.of("p66"));
        }
        export(invoice("p6"), "client");
        // The p66 file is untouched, and p6 gets its own three files.
        assertEquals(List.of("p66"), Files.readAllLines(new File(folder, "client_p66_20250101_0900_TRA.odo").toPath()));
        assertEquals(3, files("client_p6_").size());
    }

    @Test
    void failedExportLeavesNoFilesBehind() throws Exception {
        // An empty transaction type is refused with this message.
        RuntimeException untyped = assertThrows(RuntimeException.class, () -> export(invoice("p4"), ""));
        assertEquals("Nie podano typu transakcji ERP!", untyped.getMessage());
        // the second VAT row has no net amount
        assertThrows(RuntimeException.class, () -> export(invoice("p4", "kwota_netto_erp=800;", "kod_podatku_vat=23;23"), "client"));
        // Neither failed export leaves files for p4, not even the partly built one.
        assertEquals(List.of(), files("client_p4_"));
    }
}
