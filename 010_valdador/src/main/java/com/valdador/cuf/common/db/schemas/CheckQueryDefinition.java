package com.valdador.cuf.common.db.schemas;

/**
 * Definition of two queries used when checking data against a database:
 * the exist query, which tells whether a sample is present in the database,
 * and the equal query, which tells whether two samples are equal.
 * 
 * The first value of the query parameters is always used as the identifier of the sample.
 * 
 * The difference between existQueryParams and equalQueryParams is that the first
 * may contain only one value and the second may contain at least two.
 */
public class CheckQueryDefinition {
	
	private String dbName;
	private String existQueryId;
	private String equalQueryId;
	private Object[] existQueryParams;
	private Object[] equalQueryParams;
	/**
	 * @return returns an array containing the single identificator
	 */
	public Object[] getExistQueryParams() {
		return existQueryParams;
	}
	/**
	 * @param existQueryParams - the array of properties of length 1 containing the single identifier
	 * of the sample.
	 */
	public void setExistQueryParams(Object[] existQueryParams) {
		this.existQueryParams = existQueryParams;
	}
	/**
	 * @return the concatenated values where the first one is the identifier of the sample
	 * and the others are the properties that select the sample from other possible samples of the same type
	 * and that determine whether the given sample is equal another given sample (with also corresponding
	 * properties)
	 */
	public Object[] getEqualQueryParams() {
		return equalQueryParams;
	}
	/**
	 * @param equalQueryParams the first value must be the identifier of the sample and the following ones
	 * select and determine the proper sample
	 */
	public void setEqualQueryParams(Object[] equalQueryParams) {
		this.equalQueryParams = equalQueryParams;
	}
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	public String getExistQueryId() {
		return existQueryId;
	}
	public void setExistQueryId(String existQueryId) {
		this.existQueryId = existQueryId;
	}
	public String getEqualQueryId() {
		return equalQueryId;
	}
	public void setEqualQueryId(String equalQueryId) {
		this.equalQueryId = equalQueryId;
	}
}
