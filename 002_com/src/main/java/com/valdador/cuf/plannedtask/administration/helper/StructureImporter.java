/*
 * Imports an organizational structure from tabular rows. convertData turns the raw rows into
 * string maps through the StructureAdapter bean, and validate checks them with the
 * StructureValidator bean. readStructure then sorts the rows by userName and hands each user's
 * block to the current ImportStructureMode, then asks that mode to remove unused elements. The
 * mode is held in a field, so calling readStructure on its own needs setMode or an earlier
 * importStructure call first.
 */
package com.valdador.cuf.plannedtask.administration.helper;

import com.talrarex.CUF.util.extension.ExtStructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.util.SpringContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class StructureImporter {
	
	

	private static Logger log = Logger.getLogger(ExtStructureService.class);
	
	private ImportStructureMode mode;
	
	public void setMode(ImportStructureMode mode){
		this.mode = mode;
	}
	
	/**
	 * Conversion and validation run before the mode is stored, so an invalid structure throws
	 * before any mode method is called.
	 */
	public void importStructure(List<Map<String, Object>> rawData, StructureMappings mappings, ImportStructureMode mode) throws UserNotFoundException, GroupNotFoundException, UserAlreadyExistException, GroupAlreadyExistException {
		List<Map<String, String>> converted = convertData(rawData, mappings);
		validate(converted);
		this.mode = mode;
		readStructure(converted);
	}

	public void validate(List<Map<String, String>> converted) {
		StructureValidator validator = SpringContext.getBean(StructureValidator.class);
		validator.validateStructure(converted);
	}

	public List<Map<String, String>> convertData(
			List<Map<String, Object>> rawData, StructureMappings mappings) {
		StructureAdapter sa = SpringContext.getBean(StructureAdapter.class);
		List<Map<String, String>> converted = sa.convertImportingStructure(rawData, mappings);
		// A size mismatch between raw and converted rows fails with IllegalArgumentException from
		// Spring's Assert.
		Assert.isTrue(rawData.size() == converted.size(), "Przekonwertowane dane maj\u0105 inny rozmiar");
		log.debug("Konwersja struktury zako\u0144czona powodzeniem");
		return converted;
	}

	public void readStructure(List<Map<String, String>> structure) throws UserNotFoundException, GroupNotFoundException, UserAlreadyExistException, GroupAlreadyExistException {
		// Sorts the list in place so that each user's rows sit next to each other; buildUser and
		// the skip loop below both depend on this. A row without a userName makes the comparator
		// throw NullPointerException.
		Collections.sort(structure, userNameComparator);
		for (int i = 0; i < structure.size(); i++) {
			Map<String,String> row = structure.get(i); 
			User user = mode.buildUser(row, i, structure);
			// Skips the remaining rows of this user's block (buildUser read them all); a null user
			// advances by one row.
			while(user != null && i + 1 < structure.size() && structure.get(i + 1).get("userName").equals(row.get("userName"))) {
				i++;
			}
		}
		mode.removeUnusedElements();
	}

	Comparator<Map<String, String>> userNameComparator = new Comparator<Map<String, String>>() {

		public int compare(Map<String, String> m1, Map<String, String> m2) {
			return m1.get("userName").compareTo(m2.get("userName"));
		};
	};

}
