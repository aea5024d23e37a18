/*
 * Works out which user should act on the current workflow activity for a given login, and that
 * user's positions. execute() asks the activity service for a delegation of the current activity
 * and, if one exists, swaps the login for the delegated user id. It then looks up that user's
 * positions through the position finder and writes the user name and the semicolon-joined position
 * symbols into the two output variables. Spring injects both services.
 */
package com.valdador.precomponents.common.user.application;

import com.valdador.precomponents.common.Categories;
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

@Application
@Deprecated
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
	 * The activity id comes from AcceptanceContext.current(), so a current acceptance context must
	 * exist when this runs.
	 */
	public void execute(
			ApplicationContext context,
			ActivityContextMap activityContextMap,
			@Param String username,
			@Param Variable resultUserName,
			@Param Variable positions,
			Translator translator) throws IllegalArgumentException {
		log.trace("*** Delegated user application ***"); //$NON-NLS-1$
		log.debug("Login: "+username); //$NON-NLS-1$
		log.debug("ActivityId: "+AcceptanceContext.current().getActivityId()); //$NON-NLS-1$
		
		// A null result means no delegation, and resultUser keeps the login it was given.
		DelegatedActivity delegatedActivities = activityService.getActivityDelegation(AcceptanceContext.current().getActivityId(), username);
		String resultUser = username;
		if (delegatedActivities!=null) {
			log.debug("Znaleziono zastepstwo dla "+delegatedActivities.getDelegatedUser()+" : "+delegatedActivities.getUserId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// The delegated user id replaces the login, so the position lookup below is made for
			// that user.
			resultUser = delegatedActivities.getUserId();
		}
		
		List<Position> positionsList = positionFinder.findByUserName(resultUser);
		String resultPositions = "";
		// Every symbol is added with a leading ";". Example: symbols A and B give ";A;B", which
		// the trim below turns into "A;B".
		for (Position position : positionsList) {
			resultPositions += ";"+position.getSymbol();
		}
		resultUserName.setValue(resultUser);
		// drop the leading separator
		if (resultPositions.length()>0) {
			resultPositions = resultPositions.substring(1);
		}
		positions.setValue(resultPositions);
	}
}
