/* Stand-in for the workflow platform (see README): a data source made ready from its declaration. */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;

public class DataSourceInstance {

    private final DataSourceDeclaration declaration;

    public DataSourceInstance(DataSourceDeclaration declaration) {
        this.declaration = declaration;
    }

    public DataSourceDeclaration getDeclaration() {
        return declaration;
    }
}
