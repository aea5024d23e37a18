/*
 * Pairs each column type with a Hibernate basic type; DATE maps to TIMESTAMP, so the time of day
 * is kept too.
 */
package com.valdador.cuf.sql.query.type;

import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * Types of the columns a native query returns.
 */
public enum SqlTypes {
	STRING(StandardBasicTypes.STRING),
	LONG(StandardBasicTypes.LONG),
	DOUBLE(StandardBasicTypes.DOUBLE),
	BOOLEAN(StandardBasicTypes.BOOLEAN),
	DATE(StandardBasicTypes.TIMESTAMP);

	private final Type hibernateType;

	SqlTypes(Type hibernateType) {
		this.hibernateType = hibernateType;
	}

	public Type getHibernateType() {
		return hibernateType;
	}
}
