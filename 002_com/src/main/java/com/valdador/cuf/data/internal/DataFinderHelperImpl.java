package com.valdador.cuf.data.internal;

import com.valdador.cuf.data.DataFinderHelper;
import com.valdador.cuf.data.GenericDataFinder;
import com.valdador.pwfl.util.SpringContext;

import org.springframework.stereotype.Component;

@Component
public class DataFinderHelperImpl implements DataFinderHelper{

	/**
	 * Metoda zwraca obiekt implementuujący (GenericDataFinder). Zwracony obiekt powinien zostać zrzutowany na ten obiekt
	 * Metoda nie sprawdza poprawności podanej klasy oraz nie sprawdza poprawności zrzutowania
	 * 
	 * @param className nazwa klasy, z której ma zostać zabudowany DC
	 * @return dc
	 */
	@Override
	public GenericDataFinder<?, ?> find(String className) {
		// An unknown class name surfaces as a RuntimeException wrapping ClassNotFoundException.
		Class<?> clazz = findClass(className);
		Object dc = bulidDc(clazz);
		// The bean is cast unchecked; a bean not implementing GenericDataFinder fails here with
		// ClassCastException.
		return (GenericDataFinder<?, ?>) dc;
	}
	
	Object bulidDc(Class<?> clazz){
		// The class must be registered as a Spring bean.
		Object o = SpringContext.getBean(clazz);
		return o;
	}
	
	Class<?> findClass(String className){
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

}
