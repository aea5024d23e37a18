/*
 * Resolves a user's superiors to User objects: the position finder returns the superiors' user
 * names, and each name is loaded through the user finder. The result keeps the finder's order.
 */
package com.valdador.cuf.administartion.user.internal;

import com.valdador.cuf.administartion.user.UserHelper;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserHelperImpl implements UserHelper {

	@Autowired
	private PositionFinder positionFinder;

	@Autowired
	private UserFinder userFinder;

	@Override
	public List<User> findSuperiors(String userName) {
		List<User> superiors = new ArrayList<>();
		for (String superior : positionFinder.getUserSuperiors(userName)) {
			User user = userFinder.findByUserName(superior);
			// A name the user finder can't resolve is skipped, so the list can be shorter than the
			// list of names.
			if (user != null) {
				superiors.add(user);
			}
		}
		return superiors;
	}
}
