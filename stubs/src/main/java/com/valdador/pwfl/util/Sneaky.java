/* Stand-in for the workflow platform (see README): calls code that throws checked exceptions without declaring them. */
package com.valdador.pwfl.util;

public class Sneaky {

    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    public static <T> T throwing(ThrowingSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            return Sneaky.<RuntimeException, T>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception, T> T rethrow(Exception e) throws E {
        throw (E) e;
    }
}
