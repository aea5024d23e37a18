/*
 * Runs the scripts of the user form actions against form states written as JSON with single
 * quotes. Each case names the action, the triggering event and the action's parameters. The
 * resulting variables are read back through value, which also writes with single quotes, so
 * expected values can be written without escaping. The event names the variable or button that
 * fired, and the actions act on that variable's value. Variables listed as table columns receive
 * arrays, while other variables receive values joined with semicolons.
 */
package com.valdador.cuf.common.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.form.FormState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The scripts of the user form actions, on the user structure. */
class UserFormActionsTest {

    @BeforeAll
    static void structure() throws Exception {
        UserStructure.create();
    }

    @AfterAll
    static void cleanUp() {
        UserStructure.delete();
    }

    /** A variable's value as JSON, written with ' for ". */
    static String value(FormState form, String id) {
        // Every double quote in the JSON becomes a single quote, so a string reads 'YES', a list
        // reads ['a','b'] and an unset variable reads null.
        return form.json(id).replace('"', '\'');
    }

    @Test
    void existingUserActionWritesTheStatusOfTheChangedLogin() throws Exception {
        String state = "{'variables':{'login':'usr_ola','other':'usr_ala','status':'old'}}";
        String[] parameters = {"targetVariable=status", "onlyActive=true", "userExistsStatus=YES", "userDoesNotExistStatus=NO"};
        // The event decides which login is checked: usr_ola is inactive, so it gives NO with
        // onlyActive=true, and usr_ala gives YES.
        assertEquals("'NO'", value(Platform.form(state, "existing-user-action", "change:login", parameters), "status"));
        assertEquals("'YES'", value(Platform.form(state, "existing-user-action", "change:other", parameters), "status"));
        // An empty login writes null, which replaces both the old value and the NO status.
        assertEquals("null", value(Platform.form(state.replace("'usr_ola'", "''"), "existing-user-action", "change:login", parameters),
                "status"));
    }

    @Test
    void substitutedUsersActionFillsColumnsAndJoinsIntoOtherVariables() throws Exception {
        // who and mail are columns of table subs, while sup is not in any table.
        String state = "{'tables':{'subs':['who','mail']},'variables':{'boss':'usr_bob','who':['x'],'mail':[],'sup':null}}";
        FormState form = Platform.form(state, "substituted-users-action", "change:boss", "targetUsername=who", "targetEmail=mail",
                "targetSuperior=sup");
        // The column's previous content ['x'] is replaced, not appended to.
        assertEquals("['usr_ala','usr_ola']", value(form, "who"));
        assertEquals("['ala@usr.pl','']", value(form, "mail"));
        // sup is not a column, so the superiors of both substituted users are joined with a
        // semicolon.
        assertEquals("'usr_bob;usr_bob'", value(form, "sup"));
        // With an empty substitute login the column is cleared to an empty list.
        assertEquals("[]", value(Platform.form(state.replace("'usr_bob'", "''"), "substituted-users-action", "change:boss",
                "targetUsername=who"), "who"));
    }

    @Test
    void userDataActionWritesEachDataTypeToItsVariable() throws Exception {
        String state = "{'tables':{'t':['positions']},'variables':{'login':'usr_ala','name':null,'mail':null,'positions':[]}}";
        // The single dataType/resultVariable pair and the paired lists are handled in one run;
        // positions is a column, so it gets an array.
        FormState form = Platform.form(state, "user-data-action", "change:login", "dataType=fullname", "resultVariable=name",
                "dataTypes=email;positionsymbol", "resultVariables=mail;positions");
        assertEquals("'Ala Kot'", value(form, "name"));
        assertEquals("'ala@usr.pl'", value(form, "mail"));
        assertEquals("['usr_p_ala','usr_p_ala2']", value(form, "positions"));
        // Two data types meet only one result variable, so nothing is written to mail and exactly
        // one message is raised.
        form = Platform.form(state, "user-data-action", "change:login", "dataTypes=email;positionsymbol", "resultVariables=mail");
        assertEquals("null", value(form, "mail"));
        assertEquals(1, form.messages().length);
    }

    @Test
    void roleCheckActionSetsWhetherTheUserHasTheRoleInTheFormsProcess() throws Exception {
        // The form carries the id of a freshly started process, which the role check is made
        // against; #who and #boss below refer to form variables.
        String state = "{'processId':'" + Platform.startProcess() + "','variables':{'who':'usr_ala','boss':'usr_bob','approver':null}}";
        String[] parameters = {"roleId=usr_approver", "searchInPackage=false", "targetVariable=approver"};
        // usr_ala holds usr_approver through usr_p_ala, usr_bob holds no role, and an empty
        // userName gives false rather than an error.
        assertEquals("true", value(Platform.form(state, "check-user-role-action", "click:check", merge(parameters, "userName=#who")),
                "approver"));
        assertEquals("false", value(Platform.form(state, "check-user-role-action", "click:check", merge(parameters, "userName=#boss")),
                "approver"));
        assertEquals("false", value(Platform.form(state, "check-user-role-action", "click:check", merge(parameters, "userName=")),
                "approver"));
    }

    @Test
    void usernamesToFullnamesActionConvertsTheBoundVariableOrAColumn() throws Exception {
        // The middle entry of the logins column is empty on purpose.
        String state = "{'tables':{'t':['logins','names']},'variables':{'who':'usr_ala;usr_bob','name':null,'logins':['usr_bob','',"
                + "'usr_ola'],'names':[]}}";
        String action = "com.valdador.cuf.common.user.action.UsernamesToFullnamesAction";
        assertEquals("'Ala Kot;Bob Szef'", value(Platform.form(state, action, "change:who", "targetVariable=name", "failureMessage=?"),
                "name"));
        // Converting a column keeps the empty entry as an empty string in the same place.
        assertEquals("['Bob Szef','','Ola Pies']", value(Platform.form(state, "com.valdador.cuf.common.user.actions.UsernamesToFullnamesAction",
                "click:convert", "sourceVariable=logins", "targetVariable=names"), "names"));
        // The replace turns the last login in who into the unknown nobody, so conversion fails.
        FormState unknown = Platform.form(state.replace("usr_bob'", "nobody'"), action, "change:who", "targetVariable=name",
                "failureMessage=Nieznany login");
        // On failure the target stays null and failureMessage becomes the form's first message.
        assertEquals("null", value(unknown, "name"));
        assertEquals("Nieznany login", unknown.messages()[0]);
    }

    @Test
    void userDataSettingsFormTellsOfUnpairedTypesAndUnknownOnes() throws Exception {
        // The settings state pairs fullname with an empty result variable and lists the unknown
        // type position.
        FormState form = FormState.read(("{'variables':{'dataType':'fullname','resultVariable':'','dataTypes':['email','position'],"
                + "'resultVariables':['mail','positions'],'username':'#login'}}").replace('\'', '"'));
        Platform.harness().form(form, "user-data-action", java.util.Map.of(), "change:dataTypes", null, true);
        // Both problems are reported, the pairing problem before the unknown type.
        assertEquals(2, form.messages().length);
        assertEquals("Typ danych i zmienną wynikową podaje się razem", form.messages()[0]);
        assertTrue(form.messages()[1].startsWith("Nieznany typ danych: position ("), form.messages()[1]);
    }

    /**
     * Returns a new array with the extra values after the given ones; for three parameters and one
     * extra, copyOf pads to length four and arraycopy fills index 3.
     */
    static String[] merge(String[] parameters, String... more) {
        String[] all = java.util.Arrays.copyOf(parameters, parameters.length + more.length);
        System.arraycopy(more, 0, all, parameters.length, more.length);
        return all;
    }
}
