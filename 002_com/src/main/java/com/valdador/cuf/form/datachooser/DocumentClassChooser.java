/*
 * Pages through the document class table and returns each row's name and description as a map. A
 * separate count query supplies the total row count. That total is kept in a field, so the size
 * method reports the figure from the latest result call on this instance.
 */
package com.valdador.cuf.form.datachooser;

import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.SelectQuery;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Map;

public class DocumentClassChooser {
	
	/**
	 * Total from the most recent getDataChooserResult call; it stays 0 until that method has run
	 * at least once.
	 */
	private int size;

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {		
		return size;
	}
	
	QueryExecutor getQueryExecutor() {
		return CufComponentFactory.getQueryExecutor();
	}

	public List<Map<String, Object>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		QueryExecutor qe = getQueryExecutor();
		String query = "SELECT docclassname, docclassdescription FROM pm_docclasses";
		String countQuery = "SELECT count(*) FROM pm_docclasses";
		
		SelectQuery select = new SelectQuery();
		select.setQuery(query);
		select.setCountQuery(countQuery);
		select.addScalar("docclassname", SqlTypes.STRING);
		select.addScalar("docclassdescription", SqlTypes.STRING);
		
		CountedResult<Map<String, Object>> data = 
				qe.list(select, nStartItem, nLimit);
		
		// The long total is narrowed to int, so a count above Integer.MAX_VALUE would not fit.
		this.size = (int) data.getTotal();
		return data.getData();
	}
}
