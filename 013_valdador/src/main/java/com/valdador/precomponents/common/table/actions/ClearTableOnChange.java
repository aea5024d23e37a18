/*
 * Defines a deprecated action that can be attached to a variable or to a button, with its
 * behaviour in clear-table-on-change.js. It takes two string parameters: an optional expected
 * value and a required table id.
 */
package com.valdador.precomponents.common.table.actions;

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
@ActionsScript("scripts/actions/clear-table-on-change.js")
public class ClearTableOnChange {
  
  @Define
  public void action(ActionDefinitionBuilder action) {
    // Two destinations are passed together, so the one definition is offered in both places.
    // button(false) passes a flag whose meaning is set by ActionDestination, unlike the
    // button("button") form used by the comment action. expectedValue is optional and declared
    // first. tableId has no optional() call, so every configured use must supply it.
    action
        .id("clear-table-on-change")
        .name("action.clear-table-on-change.name")
        .description("action.clear-table-on-change.desc")
        .icon(SilkIconPack.TABLE)
        .category(Categories.PROTOTYPE)
        .destination(ActionDestination.variable(), ActionDestination.button(false))
        .parameter()
          .id("expectedValue")
          .name("action.clear-table-on-change.expectedValue.name")
          .description("action.clear-table-on-change.expectedValue.desc")
          .type(Types.STRING)
          .optional()
          .create()
        .parameter()
          .id("tableId")
          .name("action.clear-table-on-change.tableId.name")
          .description("action.clear-table-on-change.tableId.desc")
          .type(Types.STRING)
          .create()
      ;
  }

}
