/*
 * Maps the first path segment of a request to a FileUploadHelper class, registered by name.
 * addRoute must run before getRoute can find that context. The stored instance only records the
 * class; each lookup returns a new helper.
 */
package com.ralvezo.util.upload;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadRouteProcessorManager {

	
	private static final Logger logger = LogManager.getLogger();
	
	final private static Map<String,FileUploadHelper> routeMap = new ConcurrentHashMap<String,FileUploadHelper>();
	
	
	public static void addRoute(String contextPath,String fullclassname) 
			throws InstantiationException, IllegalAccessException, ClassNotFoundException,IllegalArgumentException,InvocationTargetException,NoSuchMethodException,SecurityException{
			
			// The class needs a no-argument constructor and must implement FileUploadHelper. A
			// repeated contextPath replaces the earlier entry.
			routeMap.put(contextPath,(FileUploadHelper) Class.forName(fullclassname).getDeclaredConstructor().newInstance());
	 }
	
	
	
	public static FileUploadHelper getRoute(String contextPath) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		
		String context="";
		
		// route key is the first path segment, e.g. "/upload/..." -> "/upload"
		if (contextPath.length() > 1) {
			String[] arr = contextPath.split("/");

			// "/upload/a.png" splits into "", "upload", "a.png", so context is "/upload". A path
			// of length 0 or 1 keeps context "".
			context = "/" + arr[1].trim();
		
		}	
		
		
		FileUploadHelper route =routeMap.get(context);
		
		
		if (route!=null) {
			
			// A new instance per call keeps helper state from being shared between lookups.
			return route.getClass().getDeclaredConstructor().newInstance();
		}
		else	
			throw new NoSuchMethodException();
	}


	private UploadRouteProcessorManager() {
	}


	
}
