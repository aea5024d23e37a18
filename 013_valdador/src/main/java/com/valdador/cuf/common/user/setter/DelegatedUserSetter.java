/*
 * Variable setter that works out the acting user for a login on the current activity and collects
 * the users who hold the positions directly above that user's positions. set reads three
 * parameters and swaps the login for the delegation's user id when the activity service reports a
 * delegation. It then appends that user to the delegatedUser variable and overwrites higherUser
 * with a semicolon-joined list of the superiors' user names. findByUserName is called with
 * "higherPosition" and findBySymbol with "user" before getHigherPosition and getUser are read from
 * their results.
 */
package com.valdador.cuf.common.user.setter;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterDefinitionBuilder;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
@VariableSetter
public class DelegatedUserSetter {

    private static Logger log = Logger.getLogger(DelegatedUserSetter.class);

    @Autowired
    private PositionFinder positionFinder;

    @Autowired
    private ActivityService activityService;

    @Define
    public void definition(VariableSetterDefinitionBuilder builder) {
	builder
		.id("delegated-user-setter")
		.name("setter.delegated-user-setter.name")
		.description("setter.delegated-user-setter.desc")
		.category(Categories.PROTOTYPE)
		.icon(SilkIconPack.USER)

		.parameter()
			.id("userName")
			.name("setter.delegated-user-setter.userName.name")
			.type(Types.STRING)
			.create()
		.parameter()
			.id("delegatedUser")
			.name("setter.delegated-user-setter.delegatedUser.name")
			.type(Types.VARIABLE)
			.create()
		.parameter()
			.id("higherUser")
			.name("setter.delegated-user-setter.higherUser.name")
			.type(Types.VARIABLE)
			.create();
    }

    public void set(Parameters params, AcceptanceContext context, ActivityContextMap contextMap) {

	log.trace("*** Delegated user setter ***");

	// Parameters are read by the same ids declared in definition and then cast to the types those
	// declarations give.
	Variable delegatedUser = (Variable) params.get("delegatedUser");
	Variable higherUser = (Variable) params.get("higherUser");
	String userName = (String) params.get("userName");

	DelegatedActivity delegatedActivities = activityService.getActivityDelegation(context.getActivityId(), userName);
	if (delegatedActivities != null) {
	    log.debug("Znaleziono zastepstwo dla " + delegatedActivities.getDelegatedUser() + " : " + delegatedActivities.getUserId());
	    userName = delegatedActivities.getUserId();
	}

	log.debug("Ustawiam użytkownika delegatedUser na: " + userName);
	// delegatedUser accumulates across calls: a null or empty value is replaced, and otherwise the
	// user is appended after ';', so "a" followed by "b" gives "a;b". Calling again for the same
	// user appends that user a second time.
	if (delegatedUser.getValue() == null || ((String) delegatedUser.getValue()).equals("")) {
	    delegatedUser.setValue(userName);
	} else {
	    delegatedUser.setValue(delegatedUser.getValue() + ";" + userName);
	}

	log.debug("Wyszukuję stanowisk dla: " + userName);
	List<Position> positionsList = positionFinder.findByUserName(userName, "higherPosition");

	String higherUsersList = "";
	for (Position position : positionsList) {
	    // A position with no higher position is skipped here, and so is a
	    // higher position with no user further down.
	    Position higherPosition = position.getHigherPosition();
	    if (higherPosition == null) {
		continue;
	    }
	    String higherSymbol = higherPosition.getSymbol();
	    // The higher position is looked up again by its symbol, and its user is read from this
	    // second result rather than from the higherPosition object.
	    Position higherPositionWithUser = positionFinder.findBySymbol(higherSymbol, "user");
	    if (higherPositionWithUser.getUser() != null) {
		higherUsersList = higherUsersList + ";" + higherPositionWithUser.getUser().getUserName();
	    }
	}
	// This drops the leading ';'. With no superiors, higherUser is set to "", replacing any
	// earlier value instead of appending to it as delegatedUser does.
	if (higherUsersList.length() > 0) {
	    higherUsersList = higherUsersList.substring(1);
	}

	log.debug("Zapisuję przełożonego.");
	higherUser.setValue(higherUsersList);

    }
}
