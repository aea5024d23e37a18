package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.util.form.datachooser.DataChooser;

/**
 * Narzedzia Data Chooserow.
 */
public class DCUtils {

	/**
	 * Nowa instancja Data Choosera o podanej pelnej nazwie klasy.
	 *
	 * @throws ClassCastException gdy klasa nie jest Data Chooserem
	 */
	public DataChooser getDataChooser(String className) throws Exception {
		Class<?> dcClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
		return (DataChooser) dcClass.getDeclaredConstructor().newInstance();
	}
}
