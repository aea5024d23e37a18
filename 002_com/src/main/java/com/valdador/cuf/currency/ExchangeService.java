package com.valdador.cuf.currency;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Set;

/**
 * Interfejs definiuje sposób pobierania kursów walut z NBP.
 */
public interface ExchangeService {
	
    /**
     * Metoda zwraca wystawiony ostatnio średni kurs podanej waluty z NBP.
     *
     * @param exchangeSymbol ISO kod waluty liczony metodą zagraniczną
     * @param date data dla której szukamy ostatniego wystawionego kursu
     * @return Obiekt modelu zawierający kurs wraz z datą wystawienia
     * @throws Exception
     */
    Rate getLastNbpExchange(String exchangeSymbol, LocalDate date) throws Exception;

    /**
     * Metoda zwraca wystawiony ostatnio średni kurs podanej waluty z NBP.
     *
     * @param exchangeSymbol ISO kod waluty liczony metodą zagraniczną
     * @param date data dla której szukamy ostatniego wystawionego kursu
     * @return Obiekt modelu zawierający kurs wraz z datą wystawienia i symbolem tabeli
     * @throws Exception
     */
    RateDto getLastNbpExchangeWithTableSymbol(String exchangeSymbol, LocalDate date) throws Exception;
    
    /**
     * Metoda służy do pobierania kursów walut z NBP opublikowanych w ciągu ostatnich dziesięciu dni.
     *
     * @param exchangesSymbols ISO kody walut liczone metodą zagraniczną
     * @param date data dla której szukamy ostatniego wystawionego kursu
     * @return Informacje o aktualnym kursie z NBP
     * @throws Exception
     */
    HashMap<String, Rate> getLastNbpExchanges(Set<String> exchangesSymbols, LocalDate date) throws Exception;
    
}
