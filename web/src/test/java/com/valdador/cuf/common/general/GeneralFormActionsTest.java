package com.valdador.cuf.common.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.workflow.form.FormState;

import java.io.File;
import java.nio.file.Files;
import java.time.Year;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scripts of the general, process-document, popup, document, currency and budget form actions
 * (010 and 012): variables, sequence numbers, comments, rates and budgets on small form states.
 */
class GeneralFormActionsTest {

    /** Rates of a day no other data uses, and a budget of the unit form_ou. */
    @BeforeAll
    static void data() throws Exception {
        // cleanUp runs first to remove rows a failed earlier run may have left, then the tables
        // are created if missing and filled.
        Platform.harness();
        cleanUp();
        // Rates valid from 2031-03-01 to 2031-03-07: EUR at 4.31 and USD at 3.9.
        Platform.db().execute("CREATE TABLE IF NOT EXISTS pm_cust_kursy (sys_currency_from VARCHAR(3), sys_currency_rate FLOAT,"
                + " sys_rate_valid_from VARCHAR(10), sys_rate_valid_to VARCHAR(10))");
        Platform.db().update("INSERT INTO pm_cust_kursy (sys_currency_from, sys_currency_rate, sys_rate_valid_from, sys_rate_valid_to) VALUES"
                + " ('EUR', 4.31, '2031-03-01', '2031-03-07'), ('USD', 3.9, '2031-03-01', '2031-03-07')");
        // One budget of 1000 for ck form_ck in 2031. Its symbol_jo lists form_ou after another
        // unit.
        Platform.db().execute("CREATE TABLE IF NOT EXISTS pm_cust_budzety (total FLOAT, symbol_jo VARCHAR(100), mer VARCHAR(20), cer VARCHAR(20),"
                + " ck VARCHAR(20), rep_line VARCHAR(20), unit VARCHAR(20), region VARCHAR(20), rok VARCHAR(4))");
        Platform.db().execute("CREATE TABLE IF NOT EXISTS pm_client_budget_status (zarezerwowane FLOAT, skonsumowane FLOAT, mer VARCHAR(20),"
                + " cer VARCHAR(20), ck VARCHAR(20), rep_line VARCHAR(20), unit VARCHAR(20), region VARCHAR(20), rok VARCHAR(4))");
        Platform.db().update("INSERT INTO pm_cust_budzety (total, symbol_jo, mer, cer, ck, rep_line, unit, region, rok) VALUES (1000, 'form_other;form_ou', NULL, NULL, 'form_ck', '40100', 'U1', 'R1', '2031')");
        // The same budget key has 300 reserved and 100 consumed.
        Platform.db().update("INSERT INTO pm_client_budget_status (zarezerwowane, skonsumowane, mer, cer, ck, rep_line, unit, region, rok) VALUES (300, 100, NULL, NULL, 'form_ck', '40100', 'U1', 'R1', '2031')");
    }

    @AfterAll
    static void cleanUp() {
        // Each entry is a table name followed by the WHERE clause that picks only this class's
        // rows, and it is appended to DELETE FROM.
        for (String table : new String[] {"pm_cust_kursy WHERE sys_rate_valid_to = '2031-03-07'", "pm_cust_budzety WHERE ck = 'form_ck'",
                "pm_client_budget_status WHERE ck = 'form_ck'"}) {
            // On the first call from data() the tables may not exist yet, so a failed delete is
            // ignored.
            try {
                Platform.db().update("DELETE FROM " + table);
            } catch (RuntimeException noTableYet) {
                // created by data()
            }
        }
    }

    /**
     * Gives the variable's JSON with double quotes turned into single ones, so that expected
     * values can be written as Java literals.
     */
    static String value(FormState form, String id) {
        return form.json(id).replace('"', '\'');
    }

    @Test
    void clearVariableOnChangeClearsTheRowsCellsAndOtherVariablesOnTheExpectedValue() throws Exception {
        // status, approver and a plain variable note. Row 1 of status holds the expected value X.
        String state = "{'tables':{'t':['status','approver']},'variables':{'status':['OK','X',null],'approver':['a','b','c'],'note':'n'}}";
        // The change at row 1 matches X, so row 1 of approver and the whole of note are cleared.
        FormState form = Platform.form(state, "com.valdador.cuf.common.general.actions.ClearVariableOnChange", "change:status[1]",
                "expectedValue=X", "variables=approver;note");
        assertEquals("['a',null,'c']", value(form, "approver"));
        assertEquals("null", value(form, "note"));
        // Row 2 of status is null and does not match, so nothing is cleared.
        form = Platform.form(state, "com.valdador.cuf.common.general.actions.ClearVariableOnChange", "change:status[2]", "expectedValue=X",
                "variables=approver;note");
        assertEquals("['a','b','c']", value(form, "approver"));
    }

    @Test
    void clearWithoutInitClearsOnAClickButNotOnLoad() throws Exception {
        String state = "{'tables':{'t':['approver']},'variables':{'approver':['a',null],'note':'n','other':'o'}}";
        String action = "com.valdador.cuf.common.general.actions.ClearWithoutInit";
        // A click clears the listed table column in every row and the listed plain variable, and
        // other is left as it was.
        FormState form = Platform.form(state, action, "click:clear", "variables=approver;note");
        assertEquals("[null,null]", value(form, "approver"));
        assertEquals("null", value(form, "note"));
        assertEquals("'o'", value(form, "other"));
        // FormState.read needs double quotes, unlike the Platform helpers. On the load event the
        // action returns false.
        assertFalse(Platform.harness().form(FormState.read(state.replace('\'', '"')), action, java.util.Map.of("variables", "note"), "load", null, false));
    }

    @Test
    void editionVariablesBlocksTheCellsOfTheRowsWhereTheConditionHolds() throws Exception {
        // Bound to table t. The condition holds only for row 1, where qty is 2, and the null qty
        // of row 2 does not count.
        FormState form = Platform.formOn("{'tables':{'t':['qty','price']},'variables':{'qty':[1,2,null],'price':[3,4,5],'note':'n'}}",
                "com.valdador.cuf.common.general.actions.EditionVariables", "load", "t", "contextCondition=#qty[#currentRow] > 1",
                "enableEdit=false");
        // Both cells of row 1 are reported as blocked.
        assertEquals("['qty[1]','price[1]']", form.getRoot().get("blocked").toString().replace('"', '\''));
    }

    @Test
    void setVariablesSetsTheValuesButKeepsFilledVariablesWithNoInit() throws Exception {
        String state = "{'variables':{'a':null,'b':'keep','c':'','d':'d'}}";
        String action = "com.valdador.cuf.common.general.actions.SetVariables";
        // With noInit, b keeps its value. a is null and c is an empty string, so both are filled:
        // 12 as a number and x as text. d is not listed and stays.
        FormState form = Platform.form(state, action, "click:set", "variables=a;b;c", "values=12;true;x", "noInit=true");
        assertEquals(List.of("12", "'keep'", "'x'", "'d'"), List.of(value(form, "a"), value(form, "b"), value(form, "c"), value(form, "d")));
        // Two variables but one value: a is left null and one message is given.
        form = Platform.form(state, action, "click:set", "variables=a;b", "values=1");
        assertEquals("null", value(form, "a"));
        assertEquals(1, form.messages().length);
    }

    @Test
    void leaveCommentLeavesTheEnteredCommentOnTheActivity() throws Exception {
        String process = Platform.startProcess();
        String activity = Platform.openActivity(process);
        // The answered comment has spaces around it.
        String state = "{'processId':'" + process + "','activityId':'" + activity + "','variables':{'a':1,'b':2},"
                + "'answers':{'comment':{'comment':' Zgoda '}}}";
        Platform.form(state, "com.valdador.cuf.common.popups.actions.LeaveComment", "click:comment");
        // A comment of spaces only counts as empty.
        FormState empty = Platform.form(state.replace(" Zgoda ", " "), "com.valdador.cuf.common.popups.actions.LeaveComment", "click:comment");
        // Only the first comment is stored, trimmed to "Zgoda".
        assertEquals(List.of("Zgoda"), Platform.db().queryForList("SELECT comment FROM pm_comments WHERE activityid = ?", String.class, activity));
        assertEquals("Komentarz nie może być pusty", empty.messages()[0]);
    }

    @Test
    void sequencedDocNoFillsTheBoundVariableOnceFromTheProcessDocumentSequence() throws Exception {
        // A time-based name gives a fresh sequence on each run.
        String name = "form_doc_" + System.nanoTime();
        String state = "{'variables':{'docNo':null,'other':'0009/99'}}";
        String action = "com.valdador.cuf.common.processdoc.actions.SetSequencedDocNo";
        // NNNN/RR gives four digits, a slash and the two-digit year.
        FormState form = Platform.formOn(state, action, "load", "docNo", "format=NNNN/RR", "sequenceName=" + name);
        String year = String.valueOf(Year.now().getValue()).substring(2);
        assertTrue(value(form, "docNo").matches("'\\d{4}/" + year + "'"), value(form, "docNo"));
        // A bound variable that already holds a value is left unchanged.
        assertEquals("'0009/99'", value(Platform.formOn(state, action, "load", "other", "sequenceName=" + name), "other"));
    }

    @Test
    void sequencedNoFillsTheTargetFromTheSequenceWithSpecialCharactersReplaced() throws Exception {
        // The name holds a space and a slash, and special-character replacement is on.
        String name = "form no/" + System.nanoTime();
        String state = "{'variables':{'no':'','other':null}}";
        FormState form = Platform.form(state, "set-seqnumber", "click:number", "targetVariable=no", "format=[N3]-[R4]",
                "sequenceName=" + name, "specialCharacters=true");
        // [N3]-[R4] gives 001, a dash and the four-digit year.
        assertEquals("'001-" + Year.now().getValue() + "'", value(form, "no"));
        assertEquals("null", value(form, "other"));
    }

    @Test
    void exchangeRateWritesTheRateOfTheCurrencyOnTheDayToTheBoundVariable() throws Exception {
        // The currency is in lower case, and the day is the last one the rates are valid for.
        String state = "{'variables':{'currency':'eur','other':'CHF','day':'2031-03-07','rate':null}}";
        // EUR on 2031-03-07 matches the 4.31 row.
        FormState form = Platform.formOn(state, "exchange-rate-action", "change:currency", "rate", "currency=#currency", "date=#day");
        assertEquals("4.31", value(form, "rate"));
        // CHF has no rate, so rate stays null and a message names the currency and the day.
        form = Platform.formOn(state, "exchange-rate-action", "change:other", "rate", "currency=#other", "date=#day");
        assertEquals("null", value(form, "rate"));
        assertEquals("Brak kursu waluty CHF na dzień 2031-03-07", form.messages()[0]);
    }

    @Test
    void currencyInTableConvertsEachRowByTheRateOfItsCurrency() throws Exception {
        // Each row is converted by its own currency: 10 × 4.31 = 43.1, the row with a null
        // currency gets nulls, and 2.5 × 3.9 = 9.75. flag is set to 0.
        FormState form = Platform.form("{'tables':{'t':['currency','amount','course','pln']},'variables':{'currency':['EUR',null,'usd'],"
                + "'amount':[10,5,2.5],'course':[],'pln':[],'flag':1}}", "com.valdador.cuf.common.currency.actions.CurrencyInTable",
                "change:amount[0]", "dbName=main", "function=#amount[#currentRow]", "currencyDate=2031-03-07", "currencyColumn=currency",
                "courseColumn=course", "resultColumn=pln", "variableToSet=flag");
        assertEquals("[4.31,null,3.9]", value(form, "course"));
        assertEquals("[43.1,null,9.75]", value(form, "pln"));
        assertEquals("0", value(form, "flag"));
    }

    @Test
    void budgetWindowButtonShowsTheBudgetOfTheCurrentRow() throws Exception {
        // Row 1 of t holds the inserted budget key, and currentRow points at it.
        String state = "{'tables':{'t':['ck','rep_line','unit','region']},'variables':{'ck':['x','form_ck'],'rep_line':['1','4010099'],"
                + "'unit':['U9','U1'],'region':['R9','R1']},'currentRow':{'t':1}}";
        // The window name is an expression built from the ck of the current row.
        String[] parameters = {"databaseName=main", "ou=form_ou", "buttonName=Budżet", "windowName='Budżet ' + #ck[#currentRow]", "rok=2031"};
        FormState form = Platform.form(state, "com.valdador.cuf.common.budget.actions.BudgetWindowButton", "click:Budżet", parameters);
        // available is 700, which is the total of 1000 minus the 300 reserved.
        assertEquals("[{'name':'Budżet form_ck','content':{'total':1000,'consumed':100,'reserved':300,'available':700}}]",
                form.windows().toString().replace('"', '\''));
        // With no current row the action gives a message instead of a window.
        form = Platform.form(state.replace("'currentRow':{'t':1}", "'currentRow':{}"), "com.valdador.cuf.common.budget.actions.BudgetWindowButton",
                "click:Budżet", parameters);
        assertEquals("Wybierz wiersz, dla którego pokazać budżet", form.messages()[0]);
    }

    @Test
    void generateDocumentWithoutATemplateTellsTheUser() throws Exception {
        // No template parameter is given.
        FormState form = Platform.form("{'variables':{'a':1,'b':2}}", "com.valdador.cuf.common.documents.actions.GenerateDocument",
                "click:generate", "format=PDF");
        assertEquals(List.of("Nie wskazano szablonu dokumentu"), List.of(form.messages()));
        assertEquals(0, form.windows().size());
    }

    @Test
    void generateDocumentAttachesTheDocumentNamedAfterItsTemplateAndProcessToTheFormsProcess() throws Exception {
        // Removes archive items left by an earlier run, along with the template row.
        Archive.drop("form_");
        Platform.db().update("DELETE FROM pm_doctemplates WHERE templatename = 'form_offer'");
        File docx = Files.createTempFile("form_offer", ".docx").toFile();
        // A one-paragraph Word template with the @customer@ placeholder, saved to a temporary
        // file.
        WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
        word.getMainDocumentPart().addParagraphOfText("Offer for @customer@");
        word.save(docx);
        // Registers the temporary file's path under the template name.
        Platform.db().update("INSERT INTO pm_doctemplates (templatename, templatepath) VALUES ('form_offer', ?)", docx.getPath());
        Archive.documentClass("form_offers");
        String process = Platform.startProcess("customer=form_ACME");
        FormState form = Platform.form("{'processId':'" + process + "','variables':{'a':1,'b':2}}", "generate-document", "click:generate",
                "template=form_offer", "documentClass=form_offers", "attachToProcess=true");
        // The template file is only needed while the document is generated.
        FileUtils.deleteQuietly(docx);
        // One window is expected, and any messages become the failure text.
        assertEquals(1, form.windows().size(), String.join(" / ", form.messages()));
        // Finds the file attached to the process through pm_process_documents.
        String name = Platform.db().queryForObject("SELECT f.filename FROM pm_files f JOIN pm_process_documents d "
                + "ON d.fileid = f.id WHERE d.processid = ?", String.class, process);
        // The file name starts with the template name and " - ", and the file is a PDF.
        assertTrue(name.startsWith("form_offer - ") && name.endsWith(".pdf"), name);
    }
}
