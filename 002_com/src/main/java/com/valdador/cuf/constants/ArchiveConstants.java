package com.valdador.cuf.constants;

/**
 * Stałe używane w module Archiwum
 */
public class ArchiveConstants {

    /**
     * Prefix kolumn tabel indeksacyjnych
     */
	public static final String INDEX_COLUMN_PREFIX = "idx000";

    /**
     * Prefix tabel indeksacyjnych
     */
	public static final String INDEX_TABLE_PREFIX = "pm_idx000";

}
