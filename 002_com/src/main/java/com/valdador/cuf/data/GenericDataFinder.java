package com.valdador.cuf.data;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

/**
 * Generyczny interfejs dla poprawnie zbudowanych DataFinderów
 *
 * @param <T> Typ Modelu danych zwracanych przez Finder
 * @param <F> Typ filtra, jaki wykorzystuje Finder
 */
public interface GenericDataFinder<T,F> {

    /**
     * Metoda wywołuje DataFindera
     *
     * @param filters Filtry do przekazania do DataFindera
     * @param start   element, od którego ma zostać zwrócona paczka wyników
     * @param limit   liczba elementów do zwrócenia
     * @param sorters sortery do wykorzystania podczas wyszukiwania danych
     * @return wynik wyszukiwania
     */
    CountedResult<T> find(List<F> filters, List<Sorter> sorters, Integer start, Integer limit);

}
