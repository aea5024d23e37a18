/* Stand-in for the workflow platform (see README): translation for the request's or the current locale. */
package com.talrarex.i18n;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.i18n.LocaleContextHolder;

public class I18N extends AbstractI18N {

    public I18N() {
        this(LocaleContextHolder.getLocale());
    }

    public I18N(HttpServletRequest request) {
        this(request.getLocale());
    }

    public I18N(Locale locale) {
        this.locale = locale;
    }

    /** The translations of the locale (the platform's bundle, or an empty one of that locale). */
    public ResourceBundle getBundle() {
        try {
            return ResourceBundle.getBundle("messages", locale);
        } catch (MissingResourceException e) {
            return new ListResourceBundle() {
                @Override
                protected Object[][] getContents() {
                    return new Object[0][];
                }

                @Override
                public Locale getLocale() {
                    return locale;
                }
            };
        }
    }
}
