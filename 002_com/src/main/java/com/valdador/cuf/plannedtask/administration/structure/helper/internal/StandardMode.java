/*
 * Imports exactly like OverrideMode, but clean is empty, so nothing missing from the import is
 * deleted.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("importOrgStructureStandardMode")
@Scope("prototype")
public class StandardMode extends OverrideMode {

	@Override
	public void clean() {
	}
}
