/*
 * Workflow application that resolves which user actually handles the current activity and collects
 * that user's positions. It asks ActivityService for a delegation of the current activity, whose
 * id comes from AcceptanceContext, for the given login; if one exists, the delegate's user id
 * replaces the login. The chosen user name goes into resultUserName, and the symbols of that
 * user's positions, joined with semicolons, go into positions.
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

@Application
public class DelegatedUserApp {
	
	private static Logger log = Logger.getLogger(DelegatedUserApp.class);
	
	@Autowired
	private PositionFinder positionFinder;
	
	@Autowired
	private ActivityService activityService;
	
	@Define
	public void definition(ApplicationDefinitionBuilder builder){
		builder
			.id("delegated-user-app")
			.name("application.delegated-user-app.name")
			.description("application.delegated-user-app.desc")
			.category(Categories.USER)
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
	
	public void execute(ApplicationContext context, ActivityContextMap activityContextMap, @Param String username, 
			@Param Variable resultUserName, @Param Variable positions, Translator translator) throws IllegalArgumentException {
		
		log.trace("*** Delegated user application ***");
		
		log.debug("Login: " + username);
		log.debug("ActivityId: " + AcceptanceContext.current().getActivityId());
		// Returns null when there is no delegation for this activity and login, in which case the
		// login itself is kept.
		DelegatedActivity delegatedActivity = activityService.getActivityDelegation(AcceptanceContext.current().getActivityId(),username);
		String resultUserNameValue = username;
		if (delegatedActivity != null){
			log.debug("Znaleziono zastepstwo dla " + delegatedActivity.getDelegatedUser() + " : " + delegatedActivity.getUserId());
			resultUserNameValue  = delegatedActivity.getUserId();
		}
		// Positions are looked up for the resolved user, so with a delegation they belong to the
		// delegate, not to the original login.
		List<Position> positionList = positionFinder.findByUserName(resultUserNameValue);
		String positionsValue = "";
		// Every symbol gets a leading separator, e.g. P1 and P2 give ";P1;P2"; the first character
		// is stripped further down to yield "P1;P2".
		for (Position position : positionList) {
			positionsValue += ";" + position.getSymbol();
		}
		resultUserName.setValue(resultUserNameValue);
		// The guard keeps substring(1) away from the empty string produced when the user has no
		// positions; positions then receives an empty string.
		if (positionsValue.length() > 0){
			positionsValue = positionsValue.substring(1);
		}
		positions.setValue(positionsValue); 
	}
}
