/* Stand-in for the workflow platform (see README): translations of the platform's message keys. The platform's
 * bundles are not part of the project, so a key without a translation is shown as itself. */
package com.valdador.pwfl.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.context.i18n.LocaleContextHolder;

public class MessageHelper {

    private static final MessageHelper INSTANCE = new MessageHelper();

    public static MessageHelper getInstance() {
        return INSTANCE;
    }

    /** The same translations for Spring's message lookups (a key without one is shown as itself). */
    public org.springframework.context.support.MessageSourceAccessor getMessageSourceAccessor() {
        org.springframework.context.support.ResourceBundleMessageSource source = new org.springframework.context.support.ResourceBundleMessageSource();
        source.setBasename("messages");
        source.setUseCodeAsDefaultMessage(true);
        return new org.springframework.context.support.MessageSourceAccessor(source);
    }

    public static String getMessage(String key, Locale locale, Object[] args) {
        return MessageFormat.format(getMessage(key, locale), args);
    }

    public static String getMessage(String key) {
        return getMessage(key, LocaleContextHolder.getLocale());
    }

    public static String getMessage(String key, Object[] args) {
        return MessageFormat.format(getMessage(key), args);
    }

    /** The translation of the key, or the key itself when it has none. */
    public static String getOptionalMessage(String key) {
        return getMessage(key);
    }

    public static String getOptionalMessage(String key, Locale locale) {
        return getMessage(key, locale);
    }

    public static String getMessage(String key, Locale locale) {
        try {
            return ResourceBundle.getBundle("messages", locale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
