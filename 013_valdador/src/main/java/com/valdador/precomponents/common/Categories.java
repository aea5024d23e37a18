/*
 * A component category whose name is its message key, translated on each getName call through one
 * translator that is fetched lazily on first use.
 */
package com.valdador.precomponents.common;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

public enum Categories implements Category {
	
	PROTOTYPE("categories.prototype");
	
	private static Translator translator;
	
	private String name;
	
	Categories(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		if (null == translator) {
			translator = Translators.get(Categories.class);
		}
		return translator.getMessage(name);
	}

}
