/* Stand-in for the workflow platform (see README): translation of the names in process definitions
 * (keys made by XpdlKey); a key without a translation is shown as its last part. */
package com.talrarex.i18n;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.i18n.LocaleContextHolder;

public class I18Nxpdl extends AbstractI18N {

    public I18Nxpdl() {
        this.locale = LocaleContextHolder.getLocale();
    }

    public I18Nxpdl(HttpServletRequest request) {
        this.locale = request.getLocale();
    }

    @Override
    public String getString(String key) {
        String text = super.getString(key);
        return text.equals(key) ? key.substring(key.lastIndexOf('.') + 1) : text;
    }

    /** The first key's translation, else the second's. */
    public String getString(String key, String otherKey) {
        String text = super.getString(key);
        return text.equals(key) ? getString(otherKey) : text;
    }
}
