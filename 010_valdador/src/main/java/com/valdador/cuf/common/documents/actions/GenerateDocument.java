/*
 * Declares a button action whose parameters describe document output: format, whether to show the
 * result, a progress message, document class, template, attaching to the process and making a new
 * version. The class holds only this definition and no method that performs the action. The script
 * path in @ActionsScript is the resource associated with it.
 */
package com.valdador.cuf.common.documents.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript("scripts/actions/generate-document.js")
public class GenerateDocument {

    /**
     * The builder passed in collects the action's id, labels, category, destination and
     * parameters.
     */
    @Define
    public void action(ActionDefinitionBuilder action) {
        // Every parameter is optional. format falls back to "PDF", show to true, message to its
        // Polish progress text, and attachToProcess and newVersion to false, while documentClass
        // and template have no default. The name and description strings are translation keys,
        // apart from the literal message default.
        action
        	.id("generate-document")
        	.name("action.generate-document.name")
        	.description("action.generate-document.desc")
        	.icon(SilkIconPack.APPLICATION)
        	.category(Categories.DOCUMENTS)
        	.destination(ActionDestination.button())
        	.parameter()
            	.id("format")
            	.optional()
            	.name("action.generate-document.format.name")
            	.description("action.generate-document.format.desc")
            	.defaultValue("PDF")
            	.type(Types.STRING)
            	.create()
            .parameter()
                .id("show")
                .optional()
                .name("action.generate-document.show.name")
                .description("action.generate-document.show.desc")
                .defaultValue(true)
                .type(Types.BOOLEAN)
                .create()
			.parameter()
            	.id("message")
            	.optional()
            	.name("action.generate-document.message.name")
            	.description("action.generate-document.message.desc")
            	.defaultValue("Generowanie dokumentu z szablonu...")
            	.type(Types.STRING)
            	.create()
            .parameter()
                .id("documentClass")
                .optional()
                .name("action.generate-document.documentClass.name")
                .description("action.generate-document.documentClass.desc")
                .type(Types.STRING)
                .create()
            .parameter()
                .id("template")
                .optional()
                .name("action.generate-document.template.name")
                .description("action.generate-document.template.desc")
                .type(Types.STRING)
                .create()
            .parameter()
                .id("attachToProcess")
                .optional()
                .name("action.generate-document.attach-to-process.name")
                .description("action.generate-document.attach-to-process.desc")
                .defaultValue(false)
                .type(Types.BOOLEAN)
                .create()
            .parameter()
                .id("newVersion")
                .optional()
                .name("action.generate-document.new-version.name")
                .description("action.generate-document.new-version.desc")
                .defaultValue(false)
                .type(Types.BOOLEAN)
                .create();
    }

}
