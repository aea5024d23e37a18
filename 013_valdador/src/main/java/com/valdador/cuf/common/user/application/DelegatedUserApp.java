/*
 * Workflow application that works out which user actually acts for a login on the current activity
 * and lists that user's position symbols. execute asks the activity service for a delegation for
 * the current activity id and the given username. If one exists, the delegation's user id replaces
 * the username. It then fetches that user's positions through the autowired PositionFinder.
 * Finally it writes the user into resultUserName and the semicolon-joined position symbols into
 * positions.
 */
package com.valdador.cuf.common.user.application;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
@Application
public class DelegatedUserApp {

    private static Logger log = Logger.getLogger(DelegatedUserApp.class);

    @Autowired
    private PositionFinder positionFinder;

    @Autowired
    private ActivityService activityService;

    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
	builder
		.id("delegated-user-app")
		.name("application.delegated-user-app.name")
		.description("application.delegated-user-app.desc")
		.category(Categories.PROTOTYPE)
		.icon(SilkIconPack.USER)

		.parameter()
			.id("username")
			.name("application.delegated-user-app.username.name")
			.type(Types.STRING)
			.create()
		.parameter()
			.id("resultUserName")
			.name("application.delegated-user-app.resultUserName.name")
			.type(Types.VARIABLE)
			.create()
		.parameter()
			.id("positions")
			.name("application.delegated-user-app.positions.name")
			.type(Types.VARIABLE)
			.create();
    }

    /**
     * Both output variables are written on every call, including when no delegation and no
     * positions are found.
     */
    public void execute(ApplicationContext context, ActivityContextMap activityContextMap, @Param String username, @Param Variable resultUserName, @Param Variable positions, Translator translator) throws IllegalArgumentException {

	log.trace("*** Delegated user application ***");

	log.debug("Login: " + username);
	log.debug("ActivityId: " + AcceptanceContext.current().getActivityId());

	// A null result means no delegation exists, and the login itself is kept as the result user.
	DelegatedActivity delegatedActivities = activityService.getActivityDelegation(AcceptanceContext.current().getActivityId(), username);
	String resultUser = username;
	if (delegatedActivities != null) {
	    log.debug("Znaleziono zastepstwo dla " + delegatedActivities.getDelegatedUser() + " : " + delegatedActivities.getUserId());
	    resultUser = delegatedActivities.getUserId();
	}

	List<Position> positionsList = positionFinder.findByUserName(resultUser);
	String resultPositions = "";
	// Each symbol is prefixed with ';', so positions A and B build ";A;B" before the leading
	// separator is removed below.
	for (Position position : positionsList) {
	    resultPositions = resultPositions + ";" + position.getSymbol();
	}

	resultUserName.setValue(resultUser);
	// The length check keeps substring(1) off an empty string. A user with no positions gets
	// positions set to "".
	if (resultPositions.length() > 0) {
	    resultPositions = resultPositions.substring(1);
	}
	positions.setValue(resultPositions);
    }

}
