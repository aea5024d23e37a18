/* Stand-in for the workflow platform (see README): data access for data-source declarations. */
package com.valdador.pwfl.datasource.dao;

import com.valdador.pwfl.util.BaseDao;

import org.springframework.stereotype.Repository;

@Repository
public class DataSourceDeclarationDao extends BaseDao<DataSourceDeclaration, String> {
}
