/* Stand-in for the workflow platform (see README): translation for the request's or the current locale. */
package com.talrarex.i18n;

import java.util.Locale;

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
}
