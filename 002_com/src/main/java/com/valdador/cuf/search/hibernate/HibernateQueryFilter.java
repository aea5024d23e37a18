package com.valdador.cuf.search.hibernate;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.valdador.cuf.json.FilterTypeIdResolver;

import org.hibernate.criterion.Criterion;

/**
 * A filter of a Hibernate query as a client sends it: its "group" flag tells a group of filters
 * ({@link GroupHibernateFilter}) from a single condition ({@link SimpleHibernateFilter}).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "group", visible = true)
@JsonTypeIdResolver(FilterTypeIdResolver.class)
@JsonSubTypes({ @JsonSubTypes.Type(SimpleHibernateFilter.class), @JsonSubTypes.Type(GroupHibernateFilter.class) })
public abstract class HibernateQueryFilter {

	public abstract Criterion buildCriterion();
}
