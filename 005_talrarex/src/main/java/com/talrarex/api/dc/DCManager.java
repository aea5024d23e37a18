/*
 * Creates DataChooser instances by class name through reflection.
 */
package com.talrarex.api.dc;

import com.talrarex.util.form.datachooser.DataChooser;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

public class DCManager {
	
	public static Logger log = Logger.getLogger(DCManager.class);
	
	public static DataChooser getDc(String className) {
		
		log.debug("pobieram dc: "+className);
		try {
	        // The null arrays request the no-argument constructor. Any failure, such as an unknown
	        // class, no public constructor or a class that is not a DataChooser, is logged at
	        // debug level and gives null.
	        Class cl = Class.forName(className);
	        Class[] classParm = null;
	        Object[] objectParm = null;
	        Constructor co = cl.getConstructor(classParm);
	        Object o = co.newInstance(objectParm);
	        DataChooser dc = (DataChooser)o;
	        
	        return dc;
		}
		catch (Exception e) {
			log.debug(e, e);
			return null;
		}
	}
	
}
