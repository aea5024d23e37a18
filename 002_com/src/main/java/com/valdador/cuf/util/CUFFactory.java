/*
 * Each getter asks SpringContext for the bean of its class on every call; nothing is cached here,
 * so code outside Spring wiring can reach the helpers.
 */
package com.valdador.cuf.util;

import com.valdador.cuf.administartion.structure.RoleHelper;
import com.valdador.cuf.administartion.user.UserHelper;
import com.valdador.cuf.archive.ProcessDocumentHelper;
import com.valdador.pwfl.util.SpringContext;

/**
 * Static access to the extension's helper beans.
 */
public class CUFFactory {

	public static ProcessDocumentHelper getProcessDocumentHelper() {
		return SpringContext.getBean(ProcessDocumentHelper.class);
	}

	public static UserHelper getUserHelper() {
		return SpringContext.getBean(UserHelper.class);
	}

	public static RoleHelper getRoleHelper() {
		return SpringContext.getBean(RoleHelper.class);
	}
}
