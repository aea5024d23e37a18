/*
 * Reads the parts of a Data Chooser definition: the main definition, form criteria, mappings and
 * custom keys, each for one chooser id and language. ExecuteQueryDataChooserDef delegates every
 * call to one reader.
 */
package com.talrarex.CUF.util.DataChoosers.defs;

import com.talrarex.util.form.datachooser.CustomKeys;
import com.talrarex.util.form.datachooser.Definition;
import com.talrarex.util.form.datachooser.FormCriteria;
import com.talrarex.util.form.datachooser.Mappings;

import java.util.List;

/**
 * Odczyt definicji Data Choosera o podanym id w podanym jezyku.
 */
public interface DefReader
{
	Definition getDefinition(String id, String lang);

	List<FormCriteria> getFormCriteria(String id, String lang);

	List<Mappings> getMappings(String id, String lang);

	List<CustomKeys> getCustomKeys(String id, String lang);
}
