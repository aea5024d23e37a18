/*
 * Declares the form action "set-seqdocno", which writes its result into a form variable and takes
 * a format and a sequence name as parameters. The work itself is done by the attached script,
 * while this class only builds the definition through the fluent builder.
 */
package com.valdador.cuf.common.processdoc.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript("scripts/actions/set-sequenced-docno.js")
public class SetSequencedDocNo {
	
	@Define
    public void action(ActionDefinitionBuilder action) {
        action
    		.id("set-seqdocno")
    		.name("action.set-seqdocno.name")
    		.description("action.set-seqdocno.desc")
    		.icon(SilkIconPack.TAG_BLUE_ADD)
    		.category(Categories.PROCESS_DOCUMENT)
        	.destination(ActionDestination.variable())
        	.parameter()
        		.id("format")
        		.name("action.set-seqdocno.format.name")
        		.description("action.set-seqdocno.format.desc")
        		.type(Types.STRING)
        		.defaultValue("NNNN/RR")
        		.create()
        	.parameter()
        		.id("sequenceName")
        		.name("action.set-seqdocno.seq-name.name")
        		.description("action.set-seqdocno.seq-name.desc")
        		.type(Types.STRING)
        		.optional()
        		.create();
    }
}
