package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager;

import org.apache.log4j.Logger;

/**
 * Dodawanie zapytan dla ExecuteQueryDataChooser z poziomu zadan zaplanowanych.
 */
public class QueryDataChooserManagement {

	public static Logger log = Logger.getLogger(QueryDataChooserManagement.class);

	/**
	 * Zapisuje zapytanie pod nazwa w tabeli pm_querydatachooser. Nazwa nie jest sprawdzana - przy
	 * istniejacej nazwie dochodzi kolejne zapytanie, a Data Chooser laczy wyniki wszystkich.
	 */
	public static void AddQueryDataChooser(String name, String query, String parameters, String countQuery,
			String externalDB, String confName, String className) throws Exception {
		QueryDataChooser q = new QueryDataChooser();
		q.setName(name);
		q.setQuery(query);
		q.setParameters(parameters);
		q.setCountQuery(countQuery);
		q.setExternalDB(externalDB);
		q.setExternalDBConfName(confName);
		q.setFullClassName(className);
		QueryDataChooserManager.save(q);
		log.info("Dodano zapytanie QueryDataChooser o nazwie " + name);
	}
}
