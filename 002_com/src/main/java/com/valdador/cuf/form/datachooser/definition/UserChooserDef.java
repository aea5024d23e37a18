/*
 * Describes the user picker to the data chooser framework. It gives the class that serves the
 * data, its localized name and description, the custom keys it accepts, and the fields a form can
 * filter on or map. Each list comes from a small string table whose second column is a message key
 * resolved through CufMessages.
 */
package com.valdador.cuf.form.datachooser.definition;

import com.talrarex.util.form.datachooser.CustomKeys;
import com.talrarex.util.form.datachooser.Definition;
import com.talrarex.util.form.datachooser.FormCriteria;
import com.talrarex.util.form.datachooser.Mappings;
import com.talrarex.util.form.datachooser.StandardDataChooserDef;
import com.valdador.cuf.form.datachooser.UserChooser;
import com.valdador.cuf.i18n.CufMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class UserChooserDef implements StandardDataChooserDef {

	/**
	 * Every classpath and id returned by this definition comes from this class name.
	 */
	private Class<?> dcClass = UserChooser.class;
	
	public List<CustomKeys> getCustomKeys(String id, String lang) {
		// Columns are id, description message key, default value and optional allowed values
		// separated by semicolons. The three flag keys default to the string "false".
		String[][] fcs = new String[][] {
			{"excludedGroups", "excluded_group_names", null, null},
			{"groups", "group_names", null, null},
			{"excludedUsers", "excluded_users", null, null},
			{"roles", "role_ids", null, null},
			{"ouSymbols", "org_unit_symbols", null, null},
			{"subOrgUnits", "take_sub_org_units", "false", null},
			{"joinSuperiors", "join_superiors", "false", null},
			{"joinOrgUnits", "join_org_units", "false", null},
			{"filterBy", "filter_field_names", null, null},
			{"sortBy", "sorty_definition", null, null},
		}; 
		
		List<CustomKeys> crit = buildCustomKeys(fcs);
		return crit;
	}
	
	private List<CustomKeys> buildCustomKeys(String[][] fcs) {
		List<CustomKeys> crit = new ArrayList<CustomKeys>();
		
		for(String[] f : fcs) {
			CustomKeys fc = new CustomKeys();
			fc.setId(f[0]);
			fc.setDescr(CufMessages.get(f[1]));
			fc.setValue(f[2]);
			// A null or blank fourth column leaves available values unset; "a;b" would become
			// {"a", "b"}.
			if(StringUtils.isNotBlank(f[3])) {
				fc.setAvailableValues(f[3].split(";"));
			}
			
			crit.add(fc);
		}
		
		return crit;
	}
	
	public Definition getDef(String id, String lang) {
		
		// Only the description uses this locale; the name is looked up without one.
		Locale locale = new Locale(lang);

		Definition def = new Definition();
		def.setClasspath(dcClass.getName());
		def.setDescr(CufMessages.get("userchooser_desc", locale));
		def.setName(CufMessages.get("userchooser"));
		
		return def;
	}

	public List<FormCriteria> getFormCriteria(String id, String lang) {
		// Var ids here must match the map keys that UserChooser writes, or the form gets no value
		// for them.
		String[][] fcs = new String[][] {
			{"userName", "login"}, 
			{"firstName", "first_name"},
			{"lastName", "last_name"},
			{"fullName", "full_name"},
			{"reverseName", "reverse_name"},
			{"email", "email"},
			{"orgUnit", "org_unit"},
			{"superiorsNames", "superiors_names"},
			{"superiors", "superiors"}
		}; 
		
		List<FormCriteria> crit = buildCriteria(fcs);
		return crit;
	}
	
	private List<FormCriteria> buildCriteria(String[][] fcs) {
		List<FormCriteria> crit = new ArrayList<FormCriteria>();
		
		for(String[] f : fcs) {
			FormCriteria fc = new FormCriteria();
			fc.setVarId(f[0]);
			fc.setDescr(CufMessages.get(f[1]));
			
			crit.add(fc);
		}
		
		return crit;
	}

	public List<String> getIds() {
		List<String> ids = new ArrayList<String>();
		ids.add(dcClass.getName());
		
		return ids;
	}

	public List<Mappings> getMappings(String id, String lang) {		
		String[][] fcs = new String[][] {
			{"userName", "login"}, 
			{"firstName", "first_name"},
			{"lastName", "last_name"},
			{"fullName", "full_name"},
			{"reverseName", "reverse_name"},
			{"email", "email"},
			{"orgUnit", "org_unit"},
			{"superiorsNames", "superiors_names"},
			{"superiors", "superiors"}
		}; 
		
		List<Mappings> crit = buildMappings(fcs);
		return crit;
	}
	
	private List<Mappings> buildMappings(String[][] fcs) {
		List<Mappings> crit = new ArrayList<Mappings>();
		
		for(String[] f : fcs) {
			Mappings fc = new Mappings();
			fc.setVarId(f[0]);
			fc.setDescr(CufMessages.get(f[1]));
			// The same message serves as description and display text, and the id repeats the var
			// id.
			fc.setDisplay(CufMessages.get(f[1]));
			fc.setId(f[0]);
			
			crit.add(fc);
		}
		
		return crit;
	}
}
