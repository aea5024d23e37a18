/*
 * Serves the document class search on cuf/documentclass/protected, keeping only classes the
 * current user may add documents to. getProxy wraps the injected finder in a JDK dynamic proxy
 * that filters what find and findCounted return. Every other finder method is forwarded unchanged.
 */
package com.valdador.cuf.web.controller;

import com.valdador.cuf.search.hibernate.HibernateFinder;
import com.valdador.cuf.search.hibernate.HibernateQueryDefinition;
import com.valdador.cuf.security.RightChecker;
import com.valdador.cuf.security.level.DocumentClassRightLevel;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.search.CountedResult;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("cuf/documentclass/protected")
public class ProtectedDocumentClassController extends AbstractDocumentClassController{

	@Autowired
	private RightChecker rightChecker;
	
	@Override
	protected HibernateFinder getProxy() {
		// Each getProxy call builds a new handler and proxy.
		InvocationHandler handler = new InvocationHandler() {
			
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				List<DocumentClass> list = null;
				// The proxy receives the interface's Method object, so comparing it with the
				// looked-up HibernateFinder method identifies find(HibernateQueryDefinition).
				if(method.equals(HibernateFinder.class.getMethod("find", HibernateQueryDefinition.class))) {
					list = (List<DocumentClass>) method.invoke(finder, args);
					filterUserRights(list);
					return list;	
				}
				if(method.equals(HibernateFinder.class.getMethod("findCounted", HibernateQueryDefinition.class))) {
					CountedResult<DocumentClass> data = (CountedResult<DocumentClass>) method.invoke(finder, args);
					// The page list inside the CountedResult is filtered in place, and the same
					// result object is returned.
					list = data.getData();
					filterUserRights(list);
					return data;	
				}
				return method.invoke(finder, args);
			}
			
			private void filterUserRights(List<DocumentClass> list) {
				// Rejected classes are gathered first and removed afterwards, since removing
				// during iteration would throw ConcurrentModificationException. The list must be
				// modifiable.
				List<DocumentClass> ret = new ArrayList<>();
				for (DocumentClass dc : list) {
					if (!rightChecker.hasRightToDocumentClass(dc.getId(), DocumentClassRightLevel.ADD_DOCUMENTS)) {
						ret.add(dc);
					}
				}
				list.removeAll(ret);
			}
		};
		
		HibernateFinder t = (HibernateFinder) Proxy.newProxyInstance(HibernateFinder.class.getClassLoader(), new Class[] { HibernateFinder.class }, handler);
		return t;
	}

}
