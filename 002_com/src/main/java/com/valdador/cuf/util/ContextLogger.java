package com.valdador.cuf.util;

import com.valdador.pwfl.util.logging.LoggerLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers that write to their own category and, while a task has bound a logger to the thread
 * with {@link #set}, also to that logger (from the bound level up), e.g. to the scheduled-task log.
 */
public class ContextLogger {

	private static final List<String> LEVELS = Arrays.asList("trace", "debug", "info", "warn", "error");
	private static final ThreadLocal<Logger> contextLogger = new ThreadLocal<>();
	private static final ThreadLocal<LoggerLevel> contextLevel = new ThreadLocal<>();

	public static Logger getLogger(Class<?> clazz) {
		final Logger own = LoggerFactory.getLogger(clazz);
		return (Logger) Proxy.newProxyInstance(ContextLogger.class.getClassLoader(), new Class<?>[] { Logger.class },
				(proxy, method, args) -> {
					try {
						Object result = method.invoke(own, args);
						Logger bound = contextLogger.get();
						int level = LEVELS.indexOf(method.getName());
						if (bound != null && level >= LEVELS.indexOf(contextLevel.get().name().toLowerCase())) {
							method.invoke(bound, args);
						}
						return result;
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	public static void set(Logger logger, LoggerLevel level) {
		contextLogger.set(logger);
		contextLevel.set(level);
	}

	public static void clear() {
		contextLogger.remove();
		contextLevel.remove();
	}
}
