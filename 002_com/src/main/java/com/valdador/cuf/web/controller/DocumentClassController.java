/*
 * Serves the base document class search on cuf/documentclass with the injected finder, without
 * filtering.
 */
package com.valdador.cuf.web.controller;

import com.valdador.cuf.search.hibernate.HibernateFinder;

import org.springframework.stereotype.Controller;

@Controller
public class DocumentClassController extends AbstractDocumentClassController{

	@Override
	protected HibernateFinder getProxy() {
		return finder;
	}

}
