package com.valdador.cuf.common.db.tables;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.NaturalId;

import lombok.Getter;
import lombok.Setter;

/**
 * Query stored in the system database under a unique name.
 */
@Entity
@Table(name = "pm_dbqueries")
@Getter
@Setter
public class DBQuery {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * Name the query is looked up by.
	 */
	@NaturalId
	@Column(name = "name", nullable = false, unique = true)
	private String name;

	/**
	 * SQL of the query, with '?' for its parameters.
	 */
	@Column(name = "query", nullable = false)
	private String query;
}
