/*
 * Lifecycle contract for the server: start and stop, plus loaders that register configured
 * filters, APIs, routes and upload routes before the server serves requests.
 */
package com.ralvezo.server;

import java.lang.reflect.InvocationTargetException;

public interface HttpServer {

	  public void start();

	  public void stop();
	  
	  /**
	   * The loaders declare the checked exceptions of reflective class loading and instantiation,
	   * so a caller must handle each of them or let them propagate.
	   */
	  public void loadFilter() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException;
 
	  public void loadApi() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException;
	  
	  public void loadRoute() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException;
	  
	  public void loadUploadRoute() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException;
}
