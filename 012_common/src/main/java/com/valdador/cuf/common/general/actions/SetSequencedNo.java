/*
 * Registers a form action that produces a sequenced number, declaring through the builder its
 * translation-key labels, icon, category, the places its result can go and its parameters. The
 * behaviour itself comes from the script resource named in the class annotation. The parameters
 * mirror the sequenced-number workflow application, except that targetVariable is required here
 * and there is no error-comment switch.
 */
package com.valdador.cuf.common.general.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript("scripts/actions/set-sequenced-no.js")
public class SetSequencedNo {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // The variable destination names the same id as the targetVariable parameter declared
        // below, so the two strings must be renamed together.
        action.id("set-seqnumber")
                .name("action.set-seqno.name")
                .description("action.set-seqno.desc")
                .icon(SilkIconPack.TAG_BLUE_ADD)
                .category(Categories.GENERAL)
                .destination(ActionDestination.variable("targetVariable"),
                        ActionDestination.button())
                .parameter().id("format").name("action.set-seqno.format.name").description("action.set-seqno.format.desc")
                .type(Types.STRING).defaultValue("[N4]/[R2]").create()
                .parameter().id("sequenceName").name("action.set-seqno.seq-name.name").description("action.set-seqno.seq-name.desc")
                        .type(Types.STRING).optional().create()
                .parameter().id("targetVariable").name("action.set-seqno.target-var.name").description("action.set-seqno.target-var.desc")
                .type(Types.VARIABLE).create()
                .parameter().id("specialCharacters").name("action.set-seqno.special-chars_param.name")
                .description("action.set-seqno.special-chars_param.desc").type(Types.BOOLEAN).defaultValue(false).create();
    }
}
