/*
 * Pins the declaration of each of the five user form actions in the component registry. For each
 * action the check reads its script, its destinations and its parameters. declaration flattens
 * these into one space-separated string, and each test compares that string whole, so any added,
 * removed or reordered destination or parameter fails the test.
 */
package com.valdador.cuf.common.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.ParameterDefinition;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The five user form actions: declarations whose behaviour is a script. */
class UserActionsTest {

    /** Script, destinations ("kind:parameter") and parameters ("id:type", "?" when optional) of an action. */
    private static String declaration(String id) throws Exception {
        // The harness is set up before the Spring context is asked for the registry.
        Platform.harness();
        ComponentRegistry.Registered action = SpringContext.getBean(ComponentRegistry.class).get(Kind.ACTION, id);
        List<String> parts = new ArrayList<String>();
        // The script path comes first and is taken from the ActionsScript annotation on the
        // registered type.
        parts.add(action.getType().getAnnotation(ActionsScript.class).value());
        for (Object destination : action.getDefinition().getDestinations()) {
            // Elements are read as Object and cast to ActionDestination; a destination without a
            // parameter prints as "kind:null" through string concatenation, for example
            // "button:null".
            parts.add(((ActionDestination) destination).getKind() + ":" + ((ActionDestination) destination).getParameter());
        }
        for (ParameterDefinition parameter : action.getDefinition().getParameters()) {
            // An optional parameter gets a trailing "?", so targetUsername, declared optional with
            // type variable, prints as "targetUsername:variable?".
            parts.add(parameter.getId() + ":" + parameter.getType() + (parameter.isOptional() ? "?" : ""));
        }
        return String.join(" ", parts);
    }

    @Test
    void registryHoldsTheUserActionsWithTheirDefinitions() throws Exception {
        // existing-user-action reacts to a button and to the userName variable, and all five of
        // its parameters are required.
        assertEquals("scripts/actions/user-exists.js button:null variable:userName userName:string targetVariable:variable"
                + " onlyActive:boolean userExistsStatus:string userDoesNotExistStatus:string", declaration("existing-user-action"));
        assertEquals("scripts/actions/user-substituted-data.js button:null variable:userName form:null userName:string"
                + " targetUsername:variable? targetPosition:variable? targetEmail:variable? targetSuperior:variable?",
                declaration("substituted-users-action"));
        assertEquals("scripts/actions/user-data.js button:null variable:username form:null dataType:string? dataTypes:string[]?"
                + " username:string resultVariable:variable? resultVariables:variable[]?", declaration("user-data-action"));
        assertEquals("scripts/actions/user-role-check.js button:null variable:targetVariable userName:string roleId:string"
                + " searchInPackage:boolean targetVariable:variable", declaration("check-user-role-action"));
        // This action is registered under its class name rather than a short id, and it has only a
        // variable destination.
        assertEquals("scripts/actions/usernames-to-fullnames.js variable:null targetVariable:variable failureMessage:string",
                declaration("com.valdador.cuf.common.user.action.UsernamesToFullnamesAction"));
    }
}
