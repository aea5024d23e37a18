package com.valdador.cuf.common.user.substitutes.model;

/**
 * The users a user substitutes: their logins, positions, e-mails and superiors, by user.
 */
public class SubstitutedUsersData {

	private final String[] usernames;
	private final String[] positions;
	private final String[] emails;
	private final String[] superiors;

	public SubstitutedUsersData(String[] usernames, String[] positions, String[] emails, String[] superiors) {
		this.usernames = usernames;
		this.positions = positions;
		this.emails = emails;
		this.superiors = superiors;
	}

	public String[] getUsernames() {
		return usernames;
	}

	/** The position symbols of each user, joined with ','. */
	public String[] getPositions() {
		return positions;
	}

	public String[] getEmails() {
		return emails;
	}

	/** The superiors' logins of each user, joined with ','. */
	public String[] getSuperiors() {
		return superiors;
	}
}
