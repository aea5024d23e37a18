package com.valdador.pwfl.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Transactional;

/**
 * Adnotacja {@code @WfActivityTransactional} oznacza kod wykonywany w transakcji zarządzanej przez wfActivityTransactionManager.
 * Adnotacja działa zarówno na metody jak i klasy.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Transactional(value="wfActivityTransactionManager", rollbackFor=Exception.class)
public @interface WfActivityTransactional {

}
