/*
 * Imports like OverrideMode but deletes nothing: removeUnusedElements is empty, so users, groups,
 * positions and units missing from the import stay in place.
 */
package com.valdador.cuf.plannedtask.administration.helper.internal;

import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("importStructureStandardMode")
@Scope("prototype")
public class StandardMode extends OverrideMode {
	@Override
	public void removeUnusedElements() throws GroupNotFoundException {
		//do nothing
	}
}
