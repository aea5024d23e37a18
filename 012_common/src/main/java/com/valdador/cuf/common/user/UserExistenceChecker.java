/*
 * Reports whether the injected UserFinder finds a user with the given username, optionally
 * counting only active users.
 */
package com.valdador.cuf.common.user;

import com.valdador.pwfl.administration.user.UserFinder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserExistenceChecker {
	
	@Autowired
	private UserFinder userFinder;
	
	public boolean userExists(String username, boolean onlyActive) {
		return userFinder.findByUserName(username, onlyActive) != null;
	}
}
