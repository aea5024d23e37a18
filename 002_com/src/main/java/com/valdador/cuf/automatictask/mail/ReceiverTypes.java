package com.valdador.cuf.automatictask.mail;

/**
 * Who a mail receiver sends to; each receiver bean serves one type.
 */
public enum ReceiverTypes {
	EMAIL,
	VAR_EMAIL,
	EXECUTOR,
	GROUP,
	OU_BY_NAME,
	OU_BY_SYMBOL,
	POSITION_BY_NAME,
	POSITION_BY_SYMBOL,
	ROLE,
	USER,
	VAR_USER;
}
