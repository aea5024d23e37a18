package com.valdador.cuf.web.dto.query;

import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A search for documents of a class by their index values (filters name the index), with
 * sorters, page and joins.
 */
@Getter
@Setter
public class DocumentQueryDto {

	private Long documentClassId;
	private List<SimpleIndexFilter> filters = new ArrayList<>();
	private List<Sorter> sorters = new ArrayList<>();
	private Integer start;
	private Integer limit;
	private String[] joins = new String[0];
}
