/*
 * Builds Hibernate criteria that select users for the user chooser. The chooser's ";"-separated
 * custom keys add subqueries on groups, roles and organisational units, plus exclusions; then the
 * text typed in the form and the values typed under field names add case-insensitive substring
 * filters. buildCriteria() gives the unordered criteria. buildCriteria(sorters) adds ordering,
 * from the given sorters or from the sortBy key. Each restriction is ANDed onto the criteria.
 */
package com.valdador.cuf.form.datachooser.internal;

import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * Criteria over users for the user chooser, built from the chooser's custom keys (groups, roles,
 * units, exclusions, searched fields, default sorting) and the criteria typed in the form.
 */
public class UserCriteria {

	/** Criteria key under which the platform passes the text typed in the chooser. */
	public static final String QUERY_KEY = "GetDataChooserContentServlet_parameter_query";
	/**
	 * User properties that can be filtered one by one through a criteria entry under the same
	 * name.
	 */
	private static final List<String> FIELDS = Arrays.asList("userName", "firstName", "lastName", "email", "number");
	/**
	 * Fields searched by the typed text when the filterBy key is empty or missing.
	 */
	private static final String[] DEFAULT_FILTER_FIELDS = { "userName", "firstName", "lastName" };

	private final Map<String, String> criteria;
	private final Map<String, String> customKeys;

	public UserCriteria(Map<String, String> criteria, Map<String, String> customKeys) {
		this.criteria = criteria;
		this.customKeys = customKeys;
	}

	public boolean isJoinOrgUnits() {
		// An absent key parses as false.
		return Boolean.parseBoolean(customKeys.get("joinOrgUnits"));
	}

	public boolean isJoinSuperiors() {
		return Boolean.parseBoolean(customKeys.get("joinSuperiors"));
	}

	/**
	 * Criteria without ordering, e.g. for counting.
	 */
	public DetachedCriteria buildCriteria() {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		// A user passes when they belong to any of the listed groups; the group restrictions are
		// matched by group name.
		List<String> groups = list("groups");
		if (!groups.isEmpty()) {
			dc.add(Subqueries.propertyIn("id", usersInGroups(groups)));
		}
		List<String> excludedGroups = list("excludedGroups");
		if (!excludedGroups.isEmpty()) {
			// Excluded groups win over the included groups: a user in both is removed.
			dc.add(Subqueries.propertyNotIn("id", usersInGroups(excludedGroups)));
		}
		List<String> excludedUsers = list("excludedUsers");
		if (!excludedUsers.isEmpty()) {
			// The excluded users are matched by exact user name, not by substring.
			dc.add(Restrictions.not(Restrictions.in("userName", excludedUsers)));
		}
		List<String> roles = list("roles");
		if (!roles.isEmpty()) {
			// A user passes when one of their positions carries any of the listed roles.
			dc.add(Subqueries.propertyIn("id", usersWithRoles(roles)));
		}
		List<String> ouSymbols = list("ouSymbols");
		if (!ouSymbols.isEmpty()) {
			// With subOrgUnits true, the units below each listed unit count too, at any depth.
			dc.add(Subqueries.propertyIn("id", usersInUnits(ouSymbols, Boolean.parseBoolean(customKeys.get("subOrgUnits")))));
		}
		// The typed filters are added last, after the structural restrictions, and are ANDed with
		// them.
		addTypedCriteria(dc);
		return dc;
	}

	/**
	 * Criteria ordered by the given sorters, or by the sortBy custom key when there are none.
	 */
	public DetachedCriteria buildCriteria(List<Sorter> sorters) {
		DetachedCriteria dc = buildCriteria();
		// The given sorters replace the sortBy key completely; an empty or null list falls back to
		// it, and with no sortBy key the result has no order.
		List<Sorter> order = sorters == null || sorters.isEmpty() ? defaultSorters() : sorters;
		for (Sorter sorter : order) {
			dc.addOrder(sorter.getDirection() == SortDirection.DESC ? Order.desc(sorter.getProperty()) : Order.asc(sorter.getProperty()));
		}
		return dc;
	}

	private List<Sorter> defaultSorters() {
		List<Sorter> sorters = new ArrayList<>();
		for (String definition : list("sortBy")) {
			// "lastName desc" splits into "lastName" and "desc", giving a descending sort on
			// lastName, while "email" alone sorts ascending. A direction other than asc or desc
			// makes valueOf throw.
			String[] parts = definition.trim().split("\\s+");
			sorters.add(new Sorter(parts[0], parts.length > 1 ? SortDirection.valueOf(parts[1].toUpperCase()) : SortDirection.ASC));
		}
		return sorters;
	}

	/**
	 * The typed text is looked for (case-insensitively, anywhere) in the filterBy fields; a value
	 * under a field name is looked for in that field.
	 */
	private void addTypedCriteria(DetachedCriteria dc) {
		// With no criteria map, no typed filters are added at all.
		if (criteria == null) {
			return;
		}
		String query = criteria.get(QUERY_KEY);
		if (StringUtils.isNotBlank(query)) {
			List<String> fields = list("filterBy");
			Disjunction any = Restrictions.disjunction();
			// The typed text is ORed across the fields: "ann" matches a user whose userName or
			// firstName contains "ann", in any case.
			for (String field : fields.isEmpty() ? Arrays.asList(DEFAULT_FILTER_FIELDS) : fields) {
				any.add(like(field.trim(), query));
			}
			dc.add(any);
		}
		// Each entry is ANDed: entries under userName and email must both match. Keys that are not
		// listed fields and not name keys, including the query key, are ignored here.
		for (Map.Entry<String, String> entry : criteria.entrySet()) {
			if (StringUtils.isNotBlank(entry.getValue())) {
				if (FIELDS.contains(entry.getKey())) {
					dc.add(like(entry.getKey(), entry.getValue()));
				} else if ("fullName".equals(entry.getKey()) || "reverseName".equals(entry.getKey())) {
					// fullName and reverseName are handled alike, so word order does not matter.
					// For " mary ann ", both "mary" and "ann" must each appear in firstName or
					// lastName.
					for (String word : entry.getValue().trim().split("\\s+")) {
						dc.add(Restrictions.or(like("firstName", word), like("lastName", word)));
					}
				}
			}
		}
	}

	private static Criterion like(String field, String value) {
		// The value is trimmed, so leading or trailing spaces typed in the form do not affect the
		// match.
		return Restrictions.ilike(field, value.trim(), MatchMode.ANYWHERE);
	}

	private static DetachedCriteria usersInGroups(List<String> groups) {
		// A subquery of the ids of users who are members of any named group, used for both the
		// included and the excluded groups.
		return DetachedCriteria.forClass(User.class, "member").createAlias("member.groups", "g")
				.add(Restrictions.in("g.name", groups)).setProjection(Projections.property("member.id"));
	}

	private static DetachedCriteria usersWithRoles(List<String> roleIds) {
		List<Long> ids = new ArrayList<>();
		for (String roleId : roleIds) {
			// Role ids that resolve to no role are skipped silently.
			Role role = CUFFactory.getRoleHelper().getRole(roleId.trim());
			if (role != null) {
				ids.add(role.getId());
			}
		}
		// Keeps the id list non-empty even when no role resolves, so the in-restriction is still
		// built with at least one value.
		ids.add(-1L);
		return DetachedCriteria.forClass(Position.class, "p").createAlias("p.roles", "r").add(Restrictions.in("r.id", ids))
				.setProjection(Projections.property("p.user.id"));
	}

	private static DetachedCriteria usersInUnits(List<String> symbols, boolean withSubUnits) {
		List<String> all = new ArrayList<>(symbols);
		if (withSubUnits) {
			// all grows while it is walked, so each newly added sub-unit is visited in turn. This
			// reaches every depth, and the contains check stops the same unit from being added or
			// walked twice.
			for (int i = 0; i < all.size(); i++) {
				// The "subOus" argument asks the finder for the unit together with its sub-units;
				// a symbol with no unit is skipped.
				OrganizationalUnit unit = FinderFactory.getOrganizationalUnitFinder().findBySymbol(all.get(i), "subOus");
				if (unit != null) {
					for (OrganizationalUnit sub : unit.getSubOus()) {
						if (!all.contains(sub.getSymbol())) {
							all.add(sub.getSymbol());
						}
					}
				}
			}
		}
		return DetachedCriteria.forClass(Position.class, "p").createAlias("p.organizationalUnit", "ou")
				.add(Restrictions.in("ou.symbol", all)).setProjection(Projections.property("p.user.id"));
	}

	/**
	 * A ";"-separated custom key as a list of its non-blank parts.
	 */
	private List<String> list(String key) {
		List<String> values = new ArrayList<>();
		// A null map or a missing or blank key all give an empty list; "a; ;b" gives ["a", "b"].
		String value = customKeys == null ? null : customKeys.get(key);
		if (StringUtils.isNotBlank(value)) {
			for (String part : value.split(";")) {
				if (StringUtils.isNotBlank(part)) {
					values.add(part.trim());
				}
			}
		}
		return values;
	}
}
