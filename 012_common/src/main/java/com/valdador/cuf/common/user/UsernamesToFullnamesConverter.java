/*
 * Replaces a username, or a semicolon-separated list of usernames, with the matching full names,
 * keeping their order and the separator. The source and the finder are fixed at construction, and
 * each name is looked up separately. The first unknown username throws UserNotFoundException, so a
 * partial result is never returned.
 */
package com.valdador.cuf.common.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import org.springframework.util.StringUtils;

/**
 * Simple utilities for converting usernames to names. It can handle both:
 * <ul>
 * <li>converting single username to name</li>
 * <li>converting multiple usernames (semicolon separated) to names (also semicolon separated)</li>
 * </ul>
 *
 */
public class UsernamesToFullnamesConverter {

	private UserFinder userFinder;
	private String source;
	
	public UsernamesToFullnamesConverter(String sourceValue, UserFinder userFinder) {
		this.source = sourceValue;
		this.userFinder = userFinder;
	}
	
	public String replace() throws Exception {
		String target = "";
		// Any text without a semicolon is looked up as one username, so "a;b" becomes "Full A;Full
		// B" but "a" becomes "Full A".
		if (source.contains(";")) {
			String[] usernames = source.split(";");
			String[] fullNames = convertUsernamesToFullnames(usernames);
			target = StringUtils.arrayToDelimitedString(fullNames, ";");
		} else {
			target = convertUsernameToFullname(source);
		}
		return target;
	}

	private String[] convertUsernamesToFullnames(String[] usernames) throws Exception {
		String[] fullNames = new String[usernames.length];
		for (int i=0; i < usernames.length; i++) {
			fullNames[i] = convertUsernameToFullname(usernames[i]);
		}
		return fullNames;
	}

	private String convertUsernameToFullname(String username) {
		User user = userFinder.findByUserName(username);
		if (user == null) {
			// The message includes the username that failed, which identifies the bad entry within
			// a list.
			throw new UserNotFoundException("Użytkownik nie istnieje w systemie: " + username);
		}
		return user.getFullName();
	}
}
