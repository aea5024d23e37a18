/*
 * Defines a deprecated action whose destination is a form variable and whose script is
 * set-sequenced-docno.js. It takes two string parameters: a number format, which defaults to
 * NNNN/RR, and an optional sequence name.
 */
package com.valdador.precomponents.common.processdoc.actions;

import com.valdador.precomponents.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Deprecated
@Actions
@ActionsScript("scripts/actions/set-sequenced-docno.js")
public class SetSequencedDocNo {

	@Define
	public void action(ActionDefinitionBuilder action) {
		// Of the two parameters, only format has a default value. sequenceName is optional with no
		// default, so a configured action may leave it unset. The id set-seqdocno is shorter than
		// the class and script names, so search by that id when matching this definition to other
		// code.
		action
			.id("set-seqdocno")
			.name("action.set-seqdocno.name")
			.description("action.set-seqdocno.desc")
			.icon(SilkIconPack.TAG_BLUE_ADD)
			.category(Categories.PROTOTYPE)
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
				.create()
			;
	}
	
}
