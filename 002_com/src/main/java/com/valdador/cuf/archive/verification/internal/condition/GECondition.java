/*
 * At-least test: with 2 required, 2 or 5 found pass and 1 fails; getText gives the message phrase.
 */
package com.valdador.cuf.archive.verification.internal.condition;

import com.valdador.cuf.archive.verification.ConditionType;

/**
 * Found >= required.
 */
public class GECondition implements ConditionType {

	@Override
	public boolean checkCondition(int found, int required) {
		return found >= required;
	}

	@Override
	public String getText() {
		return "co najmniej";
	}
}
