/*
 * Looks up, with one SQL query on pm_substitutions, the logins of the users whose substitute is
 * the given user, sorted by login. For each login it then gathers position symbols, e-mail and
 * superiors through the two finders. All four lists are filled in the same loop, so index i of
 * every array in the result refers to the same login.
 */
package com.valdador.cuf.common.user.substitutes;

import com.valdador.cuf.common.user.substitutes.model.SubstitutedUsersData;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.database.DataSourceFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the users that a user substitutes (pm_substitutions) with their data.
 */
@Component
@Transactional
public class SubstitutedDataGetter {

	@Autowired
	private UserFinder userFinder;
	@Autowired
	private PositionFinder positionFinder;

	public SubstitutedUsersData getData(String userName) {
		List<String> substituted = new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
				"SELECT userid FROM pm_substitutions WHERE substitute = ? ORDER BY userid", String.class, userName);
		List<String> positions = new ArrayList<>();
		List<String> emails = new ArrayList<>();
		List<String> superiors = new ArrayList<>();
		for (String login : substituted) {
			List<String> symbols = new ArrayList<>();
			for (Position position : positionFinder.findByUserName(login)) {
				symbols.add(position.getSymbol());
			}
			// A user with no positions gets an empty string here, not a missing element, which
			// keeps the arrays aligned.
			positions.add(String.join(",", symbols));
			User user = userFinder.findByUserName(login);
			// A missing user or a missing e-mail gives an empty string, so the arrays keep the
			// same length.
			emails.add(user == null || user.getEmail() == null ? "" : user.getEmail());
			superiors.add(String.join(",", positionFinder.getUserSuperiors(login)));
		}
		return new SubstitutedUsersData(substituted.toArray(new String[0]), positions.toArray(new String[0]),
				emails.toArray(new String[0]), superiors.toArray(new String[0]));
	}
}
