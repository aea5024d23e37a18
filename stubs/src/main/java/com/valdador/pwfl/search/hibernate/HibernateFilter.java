/* Stand-in for the workflow platform (see README): a filter given by a client, as a Hibernate criterion. */
package com.valdador.pwfl.search.hibernate;

import org.hibernate.criterion.Criterion;

public interface HibernateFilter {

    Criterion buildCriterion();
}
