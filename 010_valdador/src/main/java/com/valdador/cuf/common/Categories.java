/*
 * Enumerates the component categories, each holding a translation key. getName turns that key into
 * a localized label through one Translator, which is looked up on the first call and then kept in
 * a static field shared by all constants.
 */
package com.valdador.cuf.common;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

public enum Categories implements Category {

	APPEARANCE("categories.appearance"), 
	GENERAL("categories.general"),
	COMMENTS("categories.comments"),
	DOCUMENTS("categories.documents"),
	DATABASE("categories.database"),
	TABLE("categories.table"),
	PROCESS_DOCUMENT("categories.processdocument"),
	POPUPS("categories.popups"), 
	USER("categories.user"),
	BUDGET("categories.budget"),
	INTEGRATION("categories.integration"),
	CURRENCY("categories.currency"),
	PROTOTYPE("categories.prototype"),
	DATASOURCES("categories.datasources"),
	SCHEDULEDTASK("categories.scheduledtask");
	
    /**
     * Translation key passed to the translator, not the displayed text.
     */
    private String name;

    private static Translator translator;

    private Categories(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        if(null == translator) {
            translator = Translators.get(Categories.class);
        }
        return translator.getMessage(this.name);
    }
}
