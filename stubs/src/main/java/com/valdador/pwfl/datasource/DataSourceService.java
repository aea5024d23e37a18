/* Stand-in for the workflow platform (see README): the declared data sources and their instances. */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;

import java.util.List;

public interface DataSourceService {

    DataSourceInstance getDataSource(String declarationId);

    void addDeclaration(DataSourceDeclaration declaration);

    void updateDeclaration(DataSourceDeclaration declaration);

    void removeDeclaration(DataSourceDeclaration declaration);

    DataSourceDeclaration getDeclaration(String declarationId);

    List<DataSourceDeclaration> getDeclarations();

    List<DataSourceDeclaration> getDeclarations(String type);

    CountedResult<DataSourceDeclaration> getDeclarations(HibernateFilter filters, Pagination pagination);
}
