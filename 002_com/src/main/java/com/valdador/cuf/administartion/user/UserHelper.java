package com.valdador.cuf.administartion.user;

import com.valdador.pwfl.administration.user.User;

import java.util.List;

/**
 * Looks up users related to a user through the organisational structure.
 */
public interface UserHelper {

	/**
	 * The holders of the positions above the user's positions; empty when there are none.
	 */
	List<User> findSuperiors(String userName);
}
