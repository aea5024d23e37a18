/* Stand-in for the workflow platform (see README): the platform's shared pool for background work (daemon threads). */
package com.valdador.pwfl.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPoolExecutor {

    private static final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "pwfl-pool");
        thread.setDaemon(true);
        return thread;
    });

    public static <T> Future<T> submit(Callable<T> task) {
        return pool.submit(task);
    }
}
