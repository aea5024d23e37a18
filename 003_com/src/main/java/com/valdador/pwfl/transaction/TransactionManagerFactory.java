/*
 * Exposes the Spring-managed transaction managers to code that is not a Spring bean, through
 * static lookups by type.
 */
package com.valdador.pwfl.transaction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.stereotype.Component;

@Component
public class TransactionManagerFactory {

	/**
	 * Static so the getters need no instance; it stays null until Spring creates this component
	 * and calls setContext, so the getters may only run after that.
	 */
	private static ApplicationContext ctx;
	
	@Autowired
	public void setContext(ApplicationContext ctx) {
		TransactionManagerFactory.ctx = ctx;
	}
	
	/***
	 * Metoda zwraca menedżer transakcji Shark'a.
	 * 
	 * @return Menedżer transakcji Shark'a.
	 */
	public static SharkTransactionManager getSharkTransactionManager(){
		// getBean by type throws if the context holds no bean, or more than one, of the requested
		// class.
		return ctx.getBean(SharkTransactionManager.class);
	}
	public static WfActivityTransactionManager getWfActivityTransactionManager(){
		return ctx.getBean(WfActivityTransactionManager.class);
	}
	public static UserTransactionManager getUserTransactionManager(){
		return ctx.getBean(UserTransactionManager.class);
	}
	public static HibernateTransactionManager getHibernateTransactionManager(){
		return ctx.getBean(HibernateTransactionManager.class);
	}
}
