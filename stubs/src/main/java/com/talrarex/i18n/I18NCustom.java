/* Stand-in for the workflow platform (see README): translation of the names users give (views, panels,
 * positions); a name without a translation is shown as itself. */
package com.talrarex.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class I18NCustom extends AbstractI18N {

    public I18NCustom(HttpServletRequest request) {
        this(request.getLocale());
    }

    public I18NCustom(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String getString(String key) {
        return key == null ? null : super.getString(key);
    }

    /** The same, for keys that may have no translation. */
    public String getStringSilent(String key) {
        return getString(key);
    }
}
