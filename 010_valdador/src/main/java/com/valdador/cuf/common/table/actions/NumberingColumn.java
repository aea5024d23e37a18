/*
 * Declares the table action "numbering-column" and links it to its script. It has a variable-set
 * destination, one required variable "numberColumn" and a boolean "onInit".
 */
package com.valdador.cuf.common.table.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript("scripts/actions/numbering-column.js")
public class NumberingColumn {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // "onInit" is named by a literal text instead of a message key, unlike the other parameter
        // names here, and it defaults to false. The key for "numberColumn" uses a hyphenated
        // "number-column" segment that differs from the parameter id.
        action
                .id("numbering-column")
                .name("action.numbering-column.name")
                .description("action.numbering-column.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(ActionDestination.variableSet())
                .parameter()
                .id("numberColumn")
                .name("action.numbering-column.number-column.name")
                .type(Types.VARIABLE)
                .create()
                .parameter()
                .id("onInit")
                .name("Wywołaj podczas wczytania formularza")
                .type(Types.BOOLEAN)
                .defaultValue(false)
                .create();
    }

}
