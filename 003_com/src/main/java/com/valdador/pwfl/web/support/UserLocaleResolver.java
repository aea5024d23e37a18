/*
 * Chooses the locale for each web request. Anonymous requests get the browser locale if its
 * language is supported. Logged-in users get their stored setting, which is cached in the session
 * after the first lookup. The supported languages are read once after construction from the Shark
 * engine properties, and the first one also becomes the JVM-wide default locale used as the final
 * fallback. As Spring's localeResolver bean, it is the resolver the MVC dispatcher consults.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.user.UserSettingsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.servlet.i18n.AbstractLocaleResolver;

/**
 * Klasa obsługująca wybór języka w systemie.
 */
@Component("localeResolver")
public class UserLocaleResolver extends AbstractLocaleResolver {
	
	/**
	 * The session key is the one Struts uses for its locale, so code reading that key sees the
	 * locale stored here.
	 */
	public static final String USER_LOCALE_ATTRIBUTE = "org.apache.struts.action.LOCALE";

	public static final Logger log = Logger.getLogger(UserLocaleResolver.class);

	private UserSettingsService settingsService;
	
	private List<String> supportedLocales = new ArrayList<String>();
	
	/**
	 * Odczytanie obsługiwanych języków i ustawienie pierwszego z nich jako domyślnego.
	 */
	@PostConstruct
	void initDefaultLocale() {
		String supportedLangs = Shark.getInstance().getProperties().getProperty("SupportedLanguages", "pl;en");
		this.supportedLocales = new ArrayList<String>(Arrays.asList(supportedLangs.split(";")));
		
		// Locale.setDefault changes the default for the whole JVM; with the fallback value pl;en
		// the default becomes Polish.
		Locale.setDefault(new Locale(this.supportedLocales.get(0)));
	}
	
	
	@Autowired
	public void setSettingsService(UserSettingsService settingsService) {
		this.settingsService = settingsService;
	}
	
	/**
	 * Ustalenie języka dla żądania.
	 * @param request
	 * @return
	 */
	@Override
	public Locale resolveLocale(HttpServletRequest request) {
		HttpSession session = request.getSession();
		// getSession() creates a session if none exists. A blank or missing username attribute
		// means no logged-in user and skips the session cache.
		String username = (String) session.getAttribute("username");
		
		if (StringUtils.isBlank(username)) {
			return getDefaultLocale(request);
		}
		
		// check if we've already set a specific locale for this session
		Locale locale = (Locale) session.getAttribute(USER_LOCALE_ATTRIBUTE);
		if (locale != null) {
			return locale;
		}
		
		try {
			locale = resolveUserLocale(username, request);
			// Because the result is cached, later changes to the user's setting are not seen until
			// the session attribute is replaced.
			setLocale(request, null, locale);
			return locale;
		} catch (RuntimeException e) {
			log.error("Nie udało się odczytać ustawień językowych użytkowika. Zostaną zastosowane ustawienia przeglądarki", e);
			return getDefaultLocale(request);
		}
	}
	
	/**
	 * Odczyt domyślnego języka.
	 * @param request
	 * @return
	 */
	protected Locale getDefaultLocale(HttpServletRequest request) {
		Locale locale = request.getLocale();
		if (locale == null || !checkLocale(locale)) {
			locale = Locale.getDefault();
		}
		return locale;
	}

	/**
	 * Odczyt języka ustawionego dla użytkownika.
	 * @param username
	 * @param request
	 * @return
	 */
	protected Locale resolveUserLocale(String username, HttpServletRequest request) {
		Locale locale = settingsService.getUserLocale(username);
		if (locale == null || !checkLocale(locale)) {
			locale = getDefaultLocale(request);
		}
		return locale;
	}
	
	/**
	 * Sprawdzenie czy dany język jest obsługiwany.
	 * @param locale
	 * @return
	 */
	protected boolean checkLocale(Locale locale) {
		// Only the language part is compared, so a browser locale en_US is accepted when en is
		// listed.
		return this.supportedLocales.contains(locale.getLanguage());
	}

	/**
	 * Ustawienie danego języka w sesji użytkownika.
	 */
	@Override
	public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
		Assert.notNull(request);
		Assert.notNull(locale);
		
		HttpSession session = request.getSession();
	
		session.setAttribute(USER_LOCALE_ATTRIBUTE, locale);
	}

}
