/*
 * Declares a workflow application that reads several items of data about one user, given by login,
 * into process variables. `execute` pairs each `data` entry with the variable at the same index.
 * It asks `UserDataService.getUserData` for that entry, passing the variable's `isArray()` flag so
 * the service can choose the shape of the value, and stores the result.
 */
package com.valdador.cuf.common.user.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.user.UserDataService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Application
public class UserDataApplication{
	
	private static Logger log = Logger.getLogger(UserDataApplication.class);
    
	/**
	 * Resolves each requested data item. Which names are accepted and how values are formatted are
	 * decided by the service.
	 */
	@Autowired
	private UserDataService userDataService;
	
	/**
	 * `data` and `variablesToSave` are declared as parallel arrays, and `execute` reads them index
	 * by index.
	 */
	@Define
	public void definition(ApplicationDefinitionBuilder builder){
		builder
			.id("user-data")
			.name("application.user-data.name")
			.description("application.user-data.desc")
			.category(Categories.USER)
			.icon(SilkIconPack.USER)
			.parameter()
				.id("login")
				.name("application.user-data.login.name")
				.type(Types.STRING)
				.create()
			.parameter()
				.id("data")
				.name("application.user-data.data.name")
				.description("application.user-data.data.desc")
				.type(Types.STRING_ARRAY)
				.create()
			.parameter()
				.id("variablesToSave")
				.name("application.user-data.variables-to-save.name")
				.description("application.user-data.variables-to-save.desc")
				.type(Types.VARIABLE_ARRAY)
				.create();
	}
	
    /**
     * `variablesToSave` must hold at least as many entries as `data`, because it is indexed with
     * the same `i`.
     */
    public void execute(
    		ApplicationContext context,
    		@Param String login,
    		@Param String[] data,
    		@Param Variable[] variablesToSave, 
            Translator translator) throws Exception{
    	log.trace("*** "+"UserData application"+" ***");
		
    	// Items are processed in order. A failure on entry i leaves entries 0 to i-1 already
    	// written.
    	for(int i=0; i < data.length; i++) {
			try {
				Object value = this.userDataService.getUserData(login, data[i], variablesToSave[i].isArray());
				variablesToSave[i].setValue(value);
			}
			catch (Exception e){
				log.error(e.getMessage(), e);
				throw e;
			}
		}
	}
}
