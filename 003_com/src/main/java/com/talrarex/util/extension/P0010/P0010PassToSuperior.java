/*
 * Replaces the acceptor login in the in-out parameter with the superior's login returned by
 * DBInterface, so each call moves one level up.
 */
package com.talrarex.util.extension.P0010;

import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Metoda zwraca login użytkownika odpowiedzialnego za akceptację.
 */
public class P0010PassToSuperior {

    public static void execute(AppParameter io_Akceptujacy) throws ClassNotFoundException {

        DBInterface dbInterface = new DBInterface();
        io_Akceptujacy.the_value = dbInterface.getUserNameofSuperior((String) io_Akceptujacy.the_value);

    }
}
