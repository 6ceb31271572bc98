package com.ralvezo.server.routing;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Khởi tạo, lưu trữ các Route instance.
 * Khi nhận request, lấy ra các Route instance.
 *
 */
public class RouteProcessorManager {

	private static final Map<String, RouteProcessor> routeMap = new ConcurrentHashMap<>();
	
	private RouteProcessorManager(){
	    	
    }
	
	/**
	 * Add Route instance vào map
	 * @param contextPath
	 * @param fullclassname
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 */
	public static void addRoute(String contextPath, String fullclassname) throws 		
	InstantiationException,
	IllegalAccessException,
	ClassNotFoundException, 
	IllegalArgumentException,
	InvocationTargetException,
	NoSuchMethodException,
	SecurityException
	{
		// The stored instance acts as a template. getRoute creates a new one of the same class, so
		// every route class needs an accessible no-argument constructor.
		routeMap.put(contextPath, (RouteProcessor) Class.forName(fullclassname)
			    .getDeclaredConstructor().newInstance());
	}
	
	/**
	 * Lấy ra 1 Route instance
	 * @param contextPath
	 * @return RouteProcessor
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 */
	public static RouteProcessor getRoute(String contextPath) throws 
	InstantiationException,
	IllegalAccessException,
	IllegalArgumentException,
	InvocationTargetException,
	NoSuchMethodException,
	SecurityException
	{
		
		String context = "";
		try {
			// Drops the query string; split always returns at least one element.
			String[] contextPathArr = contextPath.split("\\?");				
			contextPath = contextPathArr[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only the first path segment picks the route: "/api/user/1?x=2" gives "/api". A path of
		// "/" keeps the empty key and falls to the default.
		if (contextPath.length() > 1) {
			String[] arr = contextPath.split("/");
			context = "/" + arr[1].trim();
		}
		
		// A new instance is built for each matched request, but the default "/" route is returned
		// as the shared stored instance.
		RouteProcessor route = routeMap.get(context);
		
		if (route != null){
			return route.getClass().getDeclaredConstructor().newInstance();
		} else {
			//default route			
			return routeMap.get("/");
		}		
	}
}
