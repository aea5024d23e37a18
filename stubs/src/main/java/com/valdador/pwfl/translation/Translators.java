/* Stand-in for the workflow platform (see README): gives the translator of a component class. */
package com.valdador.pwfl.translation;

public class Translators {

    private static final Translator TRANSLATOR = new Translator();

    public static Translator get(Class<?> type) {
        return TRANSLATOR;
    }
}
