/*
 * Serves user rows to form data choosers. data() fetches a list of row maps for one login and data
 * type from UserDataService, then narrows, counts, orders and pages that same list in place before
 * converting it into the chooser result. The steps run in a fixed order: filtering comes first so
 * the total counts matching rows, and sorting comes before paging so each page is a slice of the
 * sorted order. definition() declares the parameters that data() receives and the column mappings
 * offered to forms.
 */
package com.valdador.cuf.common.user.datachooser;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.datachooser.utils.DCConverter;
import com.valdador.cuf.common.user.UserDataService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserDefinitionBuilder;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.datachooser.annotation.DataChooser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

@DataChooser
public class UserDataChooser {

	/**
	 * Used in this class only to record the failures caught in data().
	 */
	private static Logger log = LoggerFactory.getLogger(UserDataChooser.class);
	
	/**
	 * Source of the raw user rows, each a map from column key to value.
	 */
	@Autowired
	private UserDataService uds;
	
	@Define
	public void definition(DataChooserDefinitionBuilder builder) {
		builder.id("user-datachooser")
			   .name("dc.user-datachooser.name")
			   .description("dc.user-datachooser.desc")
			   .category(Categories.USER)
			   .icon(SilkIconPack.USER)
			   .parameter().id("login").name("dc.user-datachooser.login.name").type(Types.STRING).create()
			   .parameter().id("dataType").name("dc.user-datachooser.dataType.name").description("dc.user-datachooser.dataType.desc").type(Types.STRING).create()
			   .parameter().id("filterBy").name("dc.user-datachooser.filterBy.name").description("dc.user-datachooser.filterBy.desc").type(Types.STRING_ARRAY).optional().create()
			   .parameter().id("sortBy").name("dc.user-datachooser.sortBy.name").description("dc.user-datachooser.sortBy.desc").type(Types.STRING).defaultValue("firstname").optional().create()
			   .parameter().id("sortDirection").name("dc.user-datachooser.sortDirection.name").description("dc.user-datachooser.sortDirection.desc").type(Types.STRING).defaultValue("ASC").optional().create()
			   .mapping().id("firstname").name("dc.user-datachooser.mapping.firstname.name").create()
			   .mapping().id("lastname").name("dc.user-datachooser.mapping.lastname.name").create()
			   .mapping().id("email").name("dc.user-datachooser.mapping.email.name").create()
			   .mapping().id("fullname").name("dc.user-datachooser.mapping.fullname.name").create()
			   .mapping().id("number").name("dc.user-datachooser.mapping.number.name").create()
			   .mapping().id("groupname").name("dc.user-datachooser.mapping.groupname.name").description("dc.user-datachooser.mapping.groupname.desc").create()
			   .mapping().id("positionname").name("dc.user-datachooser.mapping.positionname.name").description("dc.user-datachooser.mapping.positionname.desc").create()
			   .mapping().id("positionousymbol").name("dc.user-datachooser.mapping.positionousymbol.name").description("dc.user-datachooser.mapping.positionousymbol.desc").create()
			   .mapping().id("positionsymbol").name("dc.user-datachooser.mapping.positionsymbol.name").description("dc.user-datachooser.mapping.positionsymbol.desc").create()
			   .mapping().id("superiorUsername").name("dc.user-datachooser.mapping.superiorUsername.name").description("dc.user-datachooser.mapping.superiorUsername.desc").create()
			   .mapping().id("superiorFullname").name("dc.user-datachooser.mapping.superiorFullname.name").description("dc.user-datachooser.mapping.superiorFullname.desc").create();
	}
	
	public void data(ComponentQueryData queryData, DataChooserResult result,ActivityContextMap contextMap, 
			@Param String login, @Param String dataType, @Param String[] filterBy, @Param String sortBy, @Param String sortDirection) {
		try {
			List<Map<String, Object>> userDCData = uds.getUserDCData(login, dataType);
			filtrData(userDCData, queryData.getQuery(), filterBy);
			// Counted after filtering but before paging, so for 25 matching rows shown ten at a
			// time the result still reports 25.
			int total = userDCData.size();
			sort(userDCData, sortBy, sortDirection);
			pagination(userDCData, queryData.getPagination());	
			DCConverter.convertListOfMapsToDCResult(userDCData, result);
			result.setTotal(total);
		} catch (Exception e) {
			log.error("Datachooser execution error: ", e);
		}
	}

	
	/**
	 * Keeps only the page window from start up to start + limit in the caller's list. For 25 rows
	 * with start 20 and limit 10, 30 is not below 25, so rows 20 to 24 are kept; with start 0 the
	 * first branch keeps rows 0 to 9.
	 */
	private void pagination(List<Map<String, Object>> userDCData, Pagination pagination) {
		// The window is copied out first because subList is a view backed by the same list, so
		// clearing the list before copying would lose the page.
		List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
		if(pagination.getLimit() + pagination.getStart() < userDCData.size())
			tempList.addAll(userDCData.subList(pagination.getStart(), pagination.getLimit() + pagination.getStart()));
		else
			tempList.addAll(userDCData.subList(pagination.getStart(), userDCData.size()));
		userDCData.clear();
		userDCData.addAll(tempList);
	}
	
	/**
	 * Sorts in place by the sortBy key. Collections.sort is stable, so rows that compare equal
	 * keep the order the service gave them.
	 */
	private void sort(List<Map<String, Object>> userDCData,final String sortBy,final String sortDirection) {
		 Comparator<Map<String, Object>> mapComparator = new Comparator<Map<String, Object>>() {
	            public int compare(Map<String, Object> m1, Map<String, Object> m2){
	            	// Rows that both lack the key compare as equal.
	            	if(!m1.containsKey(sortBy) && !m2.containsKey(sortBy))
	        			return 0;
	        		
	        		// A key missing on one side also reads as null here. A null value sorts before
	        		// a non-null one (0 - 1 = -1 when only m1 is null), and two nulls are equal.
	        		// This returns before the DESC flip, so nulls stay first in both directions.
	        		if(m1.get(sortBy) == null || m2.get(sortBy)==null)
	        			return (m1.get(sortBy) == null ? 0 : 1) - (m2.get(sortBy) == null ? 0 : 1);
	        		
	        		int compareInt = 0;
	        		String m1Value = String.valueOf(m1.get(sortBy));
	        		String m2Value = String.valueOf(m2.get(sortBy));
	        		
	        		// numeric comparison when both values parse as numbers, numbers before text when mixed, text comparison otherwise
	        		Double parseParam1 = toNumber(m1Value);
	        		Double parseParam2 = toNumber(m2Value);
	        		// For values 9 and 10 this branch puts 9 first, where text order would put 10
	        		// first; for 5 and abc the number goes first.
	        		if(parseParam1 != null && parseParam2 != null)
	        			compareInt = parseParam1.compareTo(parseParam2);
	        		else if(parseParam1 != null || parseParam2 != null)
	        			compareInt = parseParam1 != null ? -1 : 1;
	        		else
	        			compareInt = m1Value.compareTo(m2Value);
	        		
	        		// Any direction other than DESC, in any letter case, leaves ascending order.
	        		if(sortDirection.equalsIgnoreCase("DESC"))
	        			compareInt = compareInt*(-1);
	        		return compareInt;
	            }
	    };
	    Collections.sort(userDCData,mapComparator);
	}
	
	/**
	 * Double.valueOf accepts forms such as 3, -2.5 and 1e3, so these compare numerically. Anything
	 * it rejects yields null, and that value falls back to text comparison.
	 */
	private static Double toNumber(String value) {
		try{
			return Double.valueOf(value);
		}catch(NumberFormatException e){
			return null;
		}
	}
	
	/**
	 * Keeps, in their original order, the rows in which any filterBy column contains the query
	 * text, ignoring case.
	 */
	private void filtrData(List<Map<String, Object>> userDCData, String query, String[] filterBy) {
		// A blank query means no filtering.
		if(!StringUtils.hasText(query))
			return;
		
		// No filter columns, or a single blank one, also means no filtering.
		if(filterBy==null || (filterBy.length==1 && !StringUtils.hasText(filterBy[0])) || filterBy.length<1)
			return;

		List<Map<String, Object>> filterData = new ArrayList<Map<String, Object>>();
		for(Map<String, Object> row: userDCData){
			for(String keyFiltr: filterBy){
				// A filter column absent from a row is skipped rather than matched.
				if(row.containsKey(keyFiltr)){
					String value = String.valueOf(row.get(keyFiltr)).toLowerCase();
					if(value.contains(query.toLowerCase())){
						filterData.add(row);
						// Stops at the first matching column, so a row that matches several
						// columns is added only once.
						break;
					}
				}
			}
		}
		// Replaces the contents in place because data() keeps using the same list reference.
		userDCData.clear();
		userDCData.addAll(filterData);
	}
   
}
