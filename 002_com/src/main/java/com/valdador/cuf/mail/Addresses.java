package com.valdador.cuf.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing all addresses that emails should be sent to. Unless the
 * flag <b>sendAsOne</b> is set, a separate email is sent to each address from
 * field <b>directAddresses</b>.
 */
public class Addresses {

	/**
	 * List of direct recipients addresses. Each address inside gets a separate
	 * email with copy and hidden copy addresses, if the flag <b>sendAsOne</b>
	 * is not set.
	 */
	private List<String> directAddresses;

	/**
	 * List of addresses copied to all emails sent.
	 */
	private List<String> copyAddresses;

	/**
	 * List of addresses hidden from other recipients, copied to all emails
	 * sent.
	 */
	private List<String> hiddenCopyAddresses;

	/**
	 * Flag representing if email with direct recipients containing more than
	 * one address should be sent as one email (which they see one another) or
	 * as separate mail sent.
	 */
	private boolean sendAsOne;

	/**
	 * Lists are stored as given, not copied, so later changes by the caller are visible here.
	 */
	public Addresses(List<String> directAddresses, List<String> copyAddresses, List<String> hiddenCopyAddresses,
			boolean sendAsOne) {
		setDirectAddresses(directAddresses);
		setCopyAddresses(copyAddresses);
		setHiddenCopyAddresses(hiddenCopyAddresses);
		setSendAsOne(sendAsOne);
	}

	/**
	 * Copy and hidden copy lists start empty and each direct address gets its own email.
	 */
	public Addresses(List<String> directAddresses) {
		super();
		setDirectAddresses(directAddresses);
		setCopyAddresses(new ArrayList<String>());
		setHiddenCopyAddresses(new ArrayList<String>());
		setSendAsOne(false);
	}

	public List<String> getDirectAddresses() {
		return directAddresses;
	}

	public void setDirectAddresses(List<String> directAddresses) {
		this.directAddresses = directAddresses;
	}

	public List<String> getCopyAddresses() {
		return copyAddresses;
	}

	public void setCopyAddresses(List<String> copyAddresses) {
		this.copyAddresses = copyAddresses;
	}

	public List<String> getHiddenCopyAddresses() {
		return hiddenCopyAddresses;
	}

	public void setHiddenCopyAddresses(List<String> hiddenCopyAddresses) {
		this.hiddenCopyAddresses = hiddenCopyAddresses;
	}

	public boolean isSendAsOne() {
		return sendAsOne;
	}

	public void setSendAsOne(boolean sendAsOne) {
		this.sendAsOne = sendAsOne;
	}
}
