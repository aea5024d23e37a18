/*
 * Runs a settings form script on a JSON form state (written with ' for ") for one change event,
 * then checks which fields end up hidden and which messages are raised. Platform.form takes the
 * state, the class name of the script and the event. The result's root JSON holds the hidden field
 * ids, and messages() holds the texts. Both tests also check that a count mismatch between two
 * paired lists is reported.
 */
package com.valdador.cuf.common.scheduledtasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.form.FormState;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The settings form scripts of the context update task and of the process update application. */
class UpdateProcessContextFormScriptTest {

    @Test
    void commentSettingsShowWithAddCommentAndMismatchedOutputsAreReported() throws Exception {
        // addComment is on, commentType is 'none' and the archived type is SINGULAR, which the
        // test expects to hide commentValue and archivedDataModificationCommentType. The two
        // output parameters against one output variable give the message with the counts 2 and 1.
        FormState form = Platform.form("{'variables':{'addComment':true,'commentType':'none','commentValue':'','includeClosedActivities':false,"
                + "'archivedDataModificationCommentType':'SINGULAR','outputParameterIds':'name;city','outputVariableIds':'customer',"
                + "'manyValuesHandler':'first'}}", "cuf.common.scheduledtasks.UpdateProcessContextFromDatasource", "change:addComment");
        // Double quotes are swapped for ' so the expected literal can be written without escapes.
        // The order of the hidden ids is compared as well.
        assertEquals("['commentValue','archivedDataModificationCommentType']", form.getRoot().get("hidden").toString().replace('"', '\''));
        assertEquals(List.of("Parametrów wyjściowych (2) i zmiennych (1) musi być tyle samo"), List.of(form.messages()));
    }

    @Test
    void updateProcessAppFormShowsTheSettingsOfItsModeAndReportsUnpairedValues() throws Exception {
        // variablesToSet has two names but valuesToSet only one, giving the first message. A
        // lowercase commentOwner 'user' gives the second.
        FormState form = Platform.form("{'variables':{'updateMode':'UPDATE_PROCESS','processDefId':'orders','activityDefId':'db_a',"
                + "'acceptButtonId':'','variablesToSet':['approved','result'],'valuesToSet':['true'],'customUserCommentType':'NONE',"
                + "'customUserCommentValue':'','commentOwner':'user'}}", "cuf.common.general.applications.UpdateProcessApp", "change:updateMode");
        assertEquals("['acceptButtonId','activityDefId','customUserCommentValue']", form.getRoot().get("hidden").toString().replace('"', '\''));
        assertEquals(List.of("Zmiennych (2) i wartości do ustawienia (1) musi być tyle samo", "Autor komentarza: USER albo ADMIN"),
                List.of(form.messages()));
    }
}
