package com.valdador.cuf.database;

import java.sql.Blob;

import org.hibernate.engine.jdbc.NonContextualLobCreator;

public class HibernateHelper {

    /**
     * Metoda służy do tworzenia obiektów Blob w Hibernate.
     *
     * @param bytes tablica bajtów
     * @return nie przypisany obiekt typu Blob
     */
    public static Blob createBlob(byte[] bytes) {
        // The blob is created outside any session or connection, so it is not tied to a particular
        // database.
        return NonContextualLobCreator.INSTANCE.wrap(NonContextualLobCreator.INSTANCE.createBlob(bytes));
    }

}
