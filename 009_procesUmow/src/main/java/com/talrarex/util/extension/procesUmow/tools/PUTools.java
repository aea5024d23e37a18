package com.talrarex.util.extension.procesUmow.tools;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Narzedzia procesu umow.
 */
public class PUTools {

	public static Logger log = Logger.getLogger(PUTools.class);

	/**
	 * Adresy e-mail uzytkownikow pelniacych role procesu (pakiet, proces, id roli); uzytkownicy bez
	 * adresu sa pomijani, brak roli daje pusta liste.
	 */
	public static ArrayList<String> getPersonsWithRole(String packageId, String processId, String roleId) {
		ArrayList<String> emails = new ArrayList<String>();
		RoleService roleService = SpringContext.getBean(RoleService.class);
		Role role = roleService.getRole(packageId, processId, roleId);
		if (role == null) {
			log.warn("Brak roli " + roleId + " w procesie " + packageId + "/" + processId);
			return emails;
		}
		for (User user : SpringContext.getBean(UserFinder.class).getAll()) {
			if (roleService.doesUserHasRole(user.getUserName(), role.getId()) && user.getEmail() != null
					&& !user.getEmail().trim().isEmpty()) {
				emails.add(user.getEmail().trim());
			}
		}
		return emails;
	}

	/**
	 * Pusta wartosc: null, "" lub tekst "null" (np. z String.valueOf brakujacej zmiennej), bez
	 * wzgledu na spacje.
	 */
	public static boolean puIsNullOrEmpty(String value) {
		return value == null || value.trim().isEmpty() || value.trim().equals("null");
	}
}
