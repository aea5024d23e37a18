/*
 * Counts the rows of pm_docclassrights for the class and the level name whose user is the
 * signed-in user or whose group holds that user. The right is granted when the count is above
 * zero.
 */
package com.valdador.cuf.security;

import com.valdador.cuf.security.level.DocumentClassRightLevel;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.web.util.SessionUtils;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Rights of the signed-in user, as granted in pm_docclassrights (to the user or to a group of
 * the user).
 */
@Component
public class RightChecker {

	public boolean hasRightToDocumentClass(Long docClassId, DocumentClassRightLevel level) {
		// The signed-in user name is bound twice: once for the direct user match and once for the
		// group subquery.
		Integer count = new JdbcTemplate(DataSourceFactory.getDataSource()).queryForObject(
				"SELECT count(*) FROM pm_docclassrights r WHERE r.docclassid = ? AND r.rightlevel = ? AND (r.userid = ?"
						+ " OR r.groupid IN (SELECT g.groupid FROM grouptable g JOIN groupuser gu ON gu.groupid = g.objectid"
						+ " JOIN usertable u ON u.objectid = gu.userid WHERE u.userid = ?))",
				Integer.class, docClassId, level.name(), SessionUtils.getLoggedUserName(), SessionUtils.getLoggedUserName());
		return count != null && count > 0;
	}
}
