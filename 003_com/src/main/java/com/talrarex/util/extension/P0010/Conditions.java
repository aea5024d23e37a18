/*
 * A JPA entity on the table pm_cust_conditions, holding one mapping rule per row in four text
 * columns. The id is generated by the database identity column. Because it has a getter but no
 * setter, it is filled in only by the persistence provider.
 */
package com.talrarex.util.extension.P0010;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Warunek mapowania indeksow e-faktur: gdy indeks condition_name zawiera condition_value, indeks
 * index_name dostaje wartosc index_value.
 */
@Entity
@Table(name = "pm_cust_conditions")
public class Conditions
{
	/**
	 * With IDENTITY the id stays null on a new object until the row is inserted and flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The field names match the column names, so JPQL queries refer to condition_name and the
	 * others in that form.
	 */
	@Column(name = "condition_name")
	private String condition_name;

	@Column(name = "condition_value")
	private String condition_value;

	@Column(name = "index_name")
	private String index_name;

	@Column(name = "index_value")
	private String index_value;

	public Long getId()
	{
		return id;
	}

	public String getCondition_name()
	{
		return condition_name;
	}

	public void setCondition_name(String condition_name)
	{
		this.condition_name = condition_name;
	}

	public String getCondition_value()
	{
		return condition_value;
	}

	public void setCondition_value(String condition_value)
	{
		this.condition_value = condition_value;
	}

	public String getIndex_name()
	{
		return index_name;
	}

	public void setIndex_name(String index_name)
	{
		this.index_name = index_name;
	}

	public String getIndex_value()
	{
		return index_value;
	}

	public void setIndex_value(String index_value)
	{
		this.index_value = index_value;
	}
}
