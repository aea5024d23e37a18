package com.valdador.cuf.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The extension's texts (bundle com/valdador/cuf/i18n/messages); a key without a text gives the key.
 */
public class CufMessages {

	private static final String BUNDLE = "com.valdador.cuf.i18n.messages";

	/**
	 * The text in the language of the current request.
	 */
	public static String get(String key) {
		return get(key, LocaleContextHolder.getLocale());
	}

	public static String get(String key, Locale locale) {
		try {
			return ResourceBundle.getBundle(BUNDLE, locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
