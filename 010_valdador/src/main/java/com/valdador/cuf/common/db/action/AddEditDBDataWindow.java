/*
 * Registers a button action with id "insck-add-edit-db-data-window" in the database category,
 * whose runtime behaviour lives in the named client script, while this class only declares its
 * metadata and parameters. The parameters are a database name, a query name, four pairs of string
 * arrays (exist, equal, add and update query parameters, each next to a matching types array), a
 * window name, add and update questions, and four button labels. No parameter in the chain calls
 * optional(), so each one is declared required. Label and description keys use the prefix
 * action.pre-add-edit-db-data-window, which differs from the action id's insck prefix, so both
 * must be kept in step with the message bundle and the script separately.
 */
package com.valdador.cuf.common.db.action;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

/**
 * The script path names the client code that carries out the action; this class holds no runtime
 * logic of its own.
 */
@Actions
@ActionsScript("scripts/actions/insck-add-edit-db-data-window.js")
public class AddEditDBDataWindow {

	/**
	 * The method is run with a builder and only records a definition, so it needs no return value.
	 */
	@Define
	public void action(ActionDefinitionBuilder action) {
		// Each parameter() call opens a parameter definition that create() closes, returning to
		// the action builder so the chain can go on; the parameter ids are the names the script
		// reads, so renaming one here must be matched there.
		action.id("insck-add-edit-db-data-window").name("action.pre-add-edit-db-data-window.name")
			.description("action.pre-add-edit-db-data-window.desc")
			.icon(SilkIconPack.APPLICATION).category(Categories.DATABASE)
			.destination(ActionDestination.button())
			
			
		.parameter().id("dbName").name("action.pre-add-edit-db-data-window.dbName.name").description("action.pre-add-edit-db-data-window.dbName.desc").type(Types.STRING).create()
			
		.parameter().id("queryName").name("action.pre-add-edit-db-data-window.queryName.name").description("action.pre-add-edit-db-data-window.queryName.desc").type(Types.STRING).create()
		.parameter().id("existQueryParams").name("action.pre-add-edit-db-data-window.existQueryParams.name").description("action.pre-add-edit-db-data-window.existQueryParams.desc").type(Types.STRING_ARRAY).create()
		.parameter().id("existQueryParamsTypes").name("action.pre-add-edit-db-data-window.existQueryParamsTypes.name").description("action.pre-add-edit-db-data-window.existQueryParamsTypes.desc").type(Types.STRING_ARRAY).create()
		
		.parameter().id("equalQueryParams").name("action.pre-add-edit-db-data-window.equalQueryParams.name").description("action.pre-add-edit-db-data-window.equalQueryParams.desc").type(Types.STRING_ARRAY).create()
		.parameter().id("equalQueryParamsTypes").name("action.pre-add-edit-db-data-window.equalQueryParamsTypes.name").description("action.pre-add-edit-db-data-window.equalQueryParamsTypes.desc").type(Types.STRING_ARRAY).create()
		
		.parameter().id("addQueryParams").name("action.pre-add-edit-db-data-window.addQueryParams.name").description("action.pre-add-edit-db-data-window.addQueryParams.desc").type(Types.STRING_ARRAY).create()
		.parameter().id("addQueryParamsTypes").name("action.pre-add-edit-db-data-window.addQueryParamsTypes.name").description("action.pre-add-edit-db-data-window.addQueryParamsTypes.desc").type(Types.STRING_ARRAY).create()
		
		.parameter().id("updateQueryParams").name("action.pre-add-edit-db-data-window.updateQueryParams.name").description("action.pre-add-edit-db-data-window.updateQueryParams.desc").type(Types.STRING_ARRAY).create()
        .parameter().id("updateQueryParamsTypes").name("action.pre-add-edit-db-data-window.updateQueryParamsTypes.name").description("action.pre-add-edit-db-data-window.updateQueryParamsTypes.desc").type(Types.STRING_ARRAY).create()
        
        .parameter().id("windowName").name("action.pre-add-edit-db-data-window.windowName.name").description("action.pre-add-edit-db-data-window.windowName.desc").type(Types.STRING).create()
        .parameter().id("addQuestion").name("action.pre-add-edit-db-data-window.addQuestion.name").description("action.pre-add-edit-db-data-window.addQuestion.desc").type(Types.STRING).create()
        .parameter().id("updateQuestion").name("action.pre-add-edit-db-data-window.updateQuestion.name").description("action.pre-add-edit-db-data-window.updateQuestion.desc").type(Types.STRING).create()
        
        .parameter().id("addButtonText").name("action.pre-add-edit-db-data-window.addButtonText.name").description("action.pre-add-edit-db-data-window.addButtonText.desc").type(Types.STRING).create()
        .parameter().id("updateButtonText").name("action.pre-add-edit-db-data-window.updateButtonText.name").description("action.pre-add-edit-db-data-window.updateButtonText.desc").type(Types.STRING).create()
        .parameter().id("forwardButtonText").name("action.pre-add-edit-db-data-window.forwardButtonText.name").description("action.pre-add-edit-db-data-window.forwardButtonText.desc").type(Types.STRING).create()
        .parameter().id("cancelButtonText").name("action.pre-add-edit-db-data-window.cancelButtonText.name").description("action.pre-add-edit-db-data-window.cancelButtonText.desc").type(Types.STRING).create();
	}

}
