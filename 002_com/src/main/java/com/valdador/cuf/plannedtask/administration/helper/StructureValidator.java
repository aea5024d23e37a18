package com.valdador.cuf.plannedtask.administration.helper;

import com.valdador.cuf.exception.CUFServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Checks converted structure rows before anything is written: every row needs a login and at
 * least one group, since users are created in their first group.
 */
@Component
public class StructureValidator {

	public void validateStructure(List<Map<String, String>> structure) {
		List<String> errors = new ArrayList<>();
		for (int i = 0; i < structure.size(); i++) {
			Map<String, String> row = structure.get(i);
			if (StringUtils.isBlank(row.get("userName"))) {
				errors.add("Wiersz " + (i + 1) + ": brak loginu");
			}
			if (StringUtils.isBlank(row.get("groups"))) {
				errors.add("Wiersz " + (i + 1) + ": brak grupy użytkownika " + row.get("userName"));
			}
		}
		if (!errors.isEmpty()) {
			throw new CUFServiceException(StringUtils.join(errors, "; "));
		}
	}
}
