/* Stand-in for the workflow platform (see README): the builder of a component that is more than one kind at once
 * (an application that is also a variable setter). */
package com.valdador.pwfl.workflow.invocable;

public class CommonDefinitionBuilder extends InvocableDefinitionBuilder<CommonDefinitionBuilder> {
}
