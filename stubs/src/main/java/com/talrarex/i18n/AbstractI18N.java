/* Stand-in for the workflow platform (see README): translation for a locale, and the supported languages. */
package com.talrarex.i18n;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractI18N {

    private static final List<String> SUPPORTED = Arrays.asList("pl", "en");

    protected Locale locale;

    public static Locale getFromBrowserSettings(HttpServletRequest request) {
        return request.getLocale();
    }

    public static boolean isLocaleSupported(Locale locale) {
        return SUPPORTED.contains(locale.getLanguage());
    }

    public String getString(String key) {
        return MessageHelper.getMessage(key, locale);
    }
}
