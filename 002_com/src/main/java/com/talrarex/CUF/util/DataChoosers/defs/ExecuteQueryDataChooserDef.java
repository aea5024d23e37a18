/*
 * Supplies the ExecuteQueryDataChooser definition parts to the form designer by passing each call
 * to a DefReader, after the language is narrowed to "en" or "pl". It reports exactly one chooser
 * id.
 */
package com.talrarex.CUF.util.DataChoosers.defs;

import com.talrarex.util.form.datachooser.CustomKeys;
import com.talrarex.util.form.datachooser.Definition;
import com.talrarex.util.form.datachooser.FormCriteria;
import com.talrarex.util.form.datachooser.Mappings;
import com.talrarex.util.form.datachooser.StandardDataChooserDef;

import java.util.Arrays;
import java.util.List;

/**
 * Definicja ExecuteQueryDataChooser dla projektanta formularzy, z plikow
 * ExecuteQueryDataChooser_&lt;jezyk&gt;.xml (pl, en); dla innego jezyka polska.
 */
public class ExecuteQueryDataChooserDef implements StandardDataChooserDef {

	public static final String ID = "ExecuteQueryDataChooser";

	private DefReader reader = new DefReaderImpl();

	/**
	 * Only "en", in any case, is kept; null or any other language falls back to "pl", so "EN"
	 * gives "en" and "de" gives "pl".
	 */
	private static String lang(String lang) {
		return "en".equalsIgnoreCase(lang) ? "en" : "pl";
	}

	public List<CustomKeys> getCustomKeys(String id, String lang) {
		return reader.getCustomKeys(id, lang(lang));
	}

	public Definition getDef(String id, String lang) {
		return reader.getDefinition(id, lang(lang));
	}

	public List<FormCriteria> getFormCriteria(String id, String lang) {
		return reader.getFormCriteria(id, lang(lang));
	}

	/**
	 * The one id this definition answers for.
	 */
	public List<String> getIds() {
		return Arrays.asList(ID);
	}

	public List<Mappings> getMappings(String id, String lang) {
		return reader.getMappings(id, lang(lang));
	}
}
