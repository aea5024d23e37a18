package com.valdador.cuf.web.dto.query;

import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A search for processes of a definition by their variables, with sorters, page and joins.
 */
@Getter
@Setter
public class ProcessQueryDto {

	private String processDefId;
	private List<SimpleIndexFilter> filters = new ArrayList<>();
	private List<Sorter> sorters = new ArrayList<>();
	private Integer start;
	private Integer limit;
	private String[] joins = new String[0];
}
