package com.valdador.pwfl.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Adnotację {@code @UserTransactional} należy używać wszędzie tam, gdzie używamy transakcji UserTransaction.</p>
 * 
 * <p>Adnotacja działa zarówno na metody jak i klasy.</p>
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Transactional(value="userTransactionManager", rollbackFor=Exception.class)
public @interface UserTransactional {

}
