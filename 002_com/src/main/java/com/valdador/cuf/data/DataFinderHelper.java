package com.valdador.cuf.data;

/**
 * Pomocniczy interfejs do pobiernia dc dla finderów
 */
public interface DataFinderHelper {

	/**
	 * Metoda zwraca obiekt implementuujący (GenericDataFinder)
	 * @param className nazwa klasy, z której ma zostać zabudowany DC
	 * @return dc
	 */
	GenericDataFinder<?,?> find(String className);
	
}
