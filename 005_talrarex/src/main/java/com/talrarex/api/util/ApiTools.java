/*
 * Static helpers: one joins strings with a separator, the other runs a servlet class in-process by
 * reflection, feeding it parameters through PsHttpRequest and collecting what it writes through
 * PsHttpResponse into a string.
 */
package com.talrarex.api.util;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

public class ApiTools {
	
	public static Logger log = Logger.getLogger(ApiTools.class);
	
	/**
	 * Zamienia listę napisów na ciąg ze wskazanym separatorem. 
	 */
	public static String listToString(Iterable<String> data, String separator)
	{
		String result = "";
		
		for(String d : data)
		{
			// A separator follows every element and the last one is cut below: ["a", "b"] with ","
			// builds "a,b," and returns "a,b".
			result+= d + separator; 
		}
		
		// With no elements the result stays empty and is returned before the trim.
		if (result.isEmpty())
		{
			return result;
		}
		
		result = result.substring(0, result.length()-separator.length());
		return result;
	}
	
	 public static String runServlet(String name, Map<String,String> params)
	    {

	        try
	        {
	           Class cl = Class.forName(name);
	           
	           // Null parameter arrays select and call the public no-argument constructor.
	           Class[] classParm = null;
	           Object[] objectParm = null;
	            
	            Constructor co = cl.getConstructor(classParm);
	            
	            Object o = co.newInstance(objectParm);
	            
	            // A class that is not an HttpServlet fails this cast and, like any other error, is
	            // logged and becomes a null return.
	            HttpServlet srv = (HttpServlet)o;

	            PsHttpRequest req = new PsHttpRequest();
	            
	            for(String key : params.keySet())
	            {
	        	req.setParameter(key, params.get(key));
	            }
	            
	            ByteArrayOutputStream os = new ByteArrayOutputStream();
	            
	            PsHttpResponse resp = new PsHttpResponse(os);
	            
	            srv.service(req, resp);

	            // Flushing lets any output the writer still holds reach the byte stream before it
	            // is read; the bytes are then decoded with the platform default charset.
	            resp.getWriter().flush();
	            
	            byte[] ba = os.toByteArray();
	            String r = new String(ba);
	            
	            log.debug(r);
	            return r;
	        }
	        catch (Exception e)
	        {
	          log.error("Servlet " + name + " failed", e);
	        }
	          return null;
	    }
	 
}
