/* Stand-in for the workflow platform (see README): exception helpers. */
package com.valdador.pwfl.util;

import com.google.common.cache.CacheLoader;

import java.util.concurrent.Callable;

public class Exceptions {

    /**
     * Runs the call and rethrows a checked exception unchanged, without declaring it; a cache whose loader found
     * nothing gives null.
     */
    public static <T> T sneakyThrows(Callable<T> call) {
        try {
            return call.call();
        } catch (CacheLoader.InvalidCacheLoadException e) {
            return null;
        } catch (Exception e) {
            throw Exceptions.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E rethrow(Exception e) throws E {
        throw (E) e;
    }
}
