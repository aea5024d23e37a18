/* Stand-in for the workflow platform (see README): makes a data-source instance from its declaration. */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;

import org.springframework.stereotype.Component;

@Component
public class DataSourceEvaluator {

    /** @return the instance, or null when there is no declaration */
    public DataSourceInstance call(DataSourceDeclaration declaration) {
        return declaration == null ? null : new DataSourceInstance(declaration);
    }
}
