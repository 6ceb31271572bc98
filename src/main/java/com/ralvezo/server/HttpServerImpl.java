/*
 * Startup runs in a fixed order, all inside start(). It starts Hazelcast, then registers APIs,
 * authenticated APIs, filters, routes and upload routes with their static managers. Next it runs
 * startup services by reflection, then binds the listeners and blocks until they close. The boss
 * and worker groups are fields that start() creates and that the start* helpers and stop() read,
 * so the helpers work only after start() has set them. A loader failure aborts the start, but a
 * startup service failure is only printed and binding goes on.
 */
package com.ralvezo.server;

import com.ralvezo.server.api.ApiManager;
import com.ralvezo.server.config.ServerConfig;
import com.ralvezo.server.filter.ShinobiFilterChainManager;
import com.ralvezo.server.handler.RequestHandler;
import com.ralvezo.server.handler.impl.ResponseHandlerImpl;
import com.ralvezo.server.handler.impl.ShinobiRequestHandler;
import com.ralvezo.server.routing.RouteProcessorManager;
import com.ralvezo.util.upload.UploadRouteProcessorManager;
import com.shinobiutil.caching.CachingConfig;
import com.shinobiutil.caching.HazelcastServer;
import com.shinobiutil.caching.ShinobiCacheFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Netty server that loads configured components, runs startup services, then binds the HTTP,
 * upload and WebSocket listeners on one shared pair of boss and worker groups.
 */
public class HttpServerImpl implements HttpServer {
	
	private static final Logger logger = LogManager.getLogger(HttpServerImpl.class);
	
	private final int port;
	
	/**
	 * Sizes only the boss group; the worker group uses Netty's default thread count.
	 */
	private final int threads =  Runtime.getRuntime().availableProcessors();
	
	/**
	 * Left null by the one-argument constructor; start() then fills in a ShinobiRequestHandler
	 * before the HTTP listener is built.
	 */
	private RequestHandler requestHandler = null;
	
	/**
	 * Created in start(); stop() shuts down whatever start() created.
	 */
	private EventLoopGroup bossGroup = null;
	
	private EventLoopGroup workerGroup = null;
	
	/**
	 * The given handler is passed to HttpServerInitializer in place of the default that start()
	 * would create.
	 */
	public HttpServerImpl(int port, RequestHandler reqHandler) {
        this.port = port;
        this.requestHandler = reqHandler;
    }
	
    public HttpServerImpl(int port) {
        this.port = port;
    }

    @Override
    public void start() {
        /*
         * configuration
         */
    	try {
			// The first loader that throws skips all the loaders after it and stops the start:
			// a server without its APIs, filters or routes would answer nothing.
			loadHazelcast();
			loadApi();
			loadAuthenApi();
			loadFilter();
			loadRoute();
			loadUploadRoute();
		} catch (Exception e) {
			// The failure is logged at FATAL and rethrown wrapped. The event loop groups are never
			// created and Main's call to start() fails.
			logger.catching(Level.FATAL, e);
			throw new IllegalStateException(e);
		}
        if(requestHandler==null){
        	requestHandler = new ShinobiRequestHandler(new ResponseHandlerImpl());
        }
        
        bossGroup = new NioEventLoopGroup(threads);
        workerGroup = new NioEventLoopGroup();
        Channel httpServerChannel = null;
        Channel fileUploadServerChannel = null;
        Channel websocketServerChannel = null;
        try {
        	
        	// load startup service
        	try {
        		// A system property overrides the configured flag; for example
        		// -DIS_STARTUP_SERVICE_ENABLED=" TRUE " trims and parses to true, and any value
        		// other than "true" in any case gives false.
        		if(System.getProperty("IS_STARTUP_SERVICE_ENABLED")!=null)
        			ServerConfig.IS_STARTUP_SERVICE_ENABLED = Boolean.parseBoolean(System.getProperty("IS_STARTUP_SERVICE_ENABLED").trim());
        		
        		// Local services always run, and before the flag is checked. A failing local
        		// service therefore also skips every global one, since both share this try.
        		loadLocalStartupService();
        		
				 if(ServerConfig.IS_STARTUP_SERVICE_ENABLED)
					 loadStartupService();
			} catch (ClassNotFoundException e) {
				// Every reflection failure is only printed. The services after the failing one do
				// not run, but start() still goes on to bind the listeners.
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
            // The three binds run in this order on the same groups. A disabled or interrupted bind
            // returns null and the others still bind. A bind error such as a port in use is
            // rethrown by sync() and leaves start() through the finally block.
            httpServerChannel = startHttpServer();
            fileUploadServerChannel = startFileUploadServer();
            websocketServerChannel = startWebsocketServer();
            
            // Wait until the server socket is closed.
            try {
            	// Each channel is null when its port is not positive or its bind was
            	// interrupted. The channels are awaited in turn, so the wait on the upload
            	// channel starts only after HTTP closes, and the WebSocket one after that.
            	if(httpServerChannel!=null)
            		httpServerChannel.closeFuture().sync();
            	
            	if(fileUploadServerChannel!=null)
            		fileUploadServerChannel.closeFuture().sync();
            	
            	if(websocketServerChannel!=null)
            		websocketServerChannel.closeFuture().sync();
            	
            	logger.trace("channel close");
            } catch (InterruptedException | NullPointerException e) {
            	logger.catching(Level.FATAL, e);
            	// Restores the interrupt flag that catching InterruptedException cleared, so
            	// callers can still see it.
            	Thread.currentThread().interrupt();
            }
        } finally {
            // Shutdown all event loops to terminate all threads.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }
    
    /**
     * Binds the port given to the constructor. Returns null when it is zero or negative, which
     * leaves HTTP disabled.
     */
    private Channel startHttpServer(){
    	// http server initialize
    	if(port<=0)
    		return null;
    	Channel httpServerChannel = null;
        ServerBootstrap httpServer = new ServerBootstrap();
        httpServer.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .handler(new LoggingHandler(LogLevel.ERROR))
                .childHandler(new HttpServerInitializer(requestHandler));
        try {
        	// sync() blocks until the bind completes. If interrupted, the channel stays null and
        	// the method returns null.
        	httpServerChannel = httpServer.bind(port).sync().channel();
            logger.trace("http server started on port {} ",port);
        } catch (InterruptedException | NullPointerException e) {
        	logger.catching(Level.FATAL, e);
        	Thread.currentThread().interrupt();
        }
        return httpServerChannel;
    }
    
    /**
     * Same contract as the HTTP listener, but the port comes from ServerConfig and connections get
     * the FileUploadServerInitializer pipeline; a non-positive port disables it.
     */
    private Channel startFileUploadServer(){
    	Channel fileUploadChannel = null;
    	if(ServerConfig.UPLOADFILE_PORT<=0)
    		return fileUploadChannel;
        ServerBootstrap fileUploadServer = new ServerBootstrap();
        fileUploadServer.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .handler(new LoggingHandler(LogLevel.ERROR))
                .childHandler(new FileUploadServerInitializer());
        try {
        	fileUploadChannel = fileUploadServer.bind(ServerConfig.UPLOADFILE_PORT).sync().channel();
            logger.trace("file server started on port {} ",ServerConfig.UPLOADFILE_PORT);
        } catch (InterruptedException | NullPointerException e) {
        	logger.catching(Level.FATAL, e);
        	Thread.currentThread().interrupt();
        }
        return fileUploadChannel;
    }
    
	/**
	 * WebSocket listener on ServerConfig.WEBSOCKET_PORT with the ShinobiWebSocketServerInitializer
	 * pipeline; a non-positive port disables it.
	 */
	private Channel startWebsocketServer(){
    	if(ServerConfig.WEBSOCKET_PORT<=0)
    		return null;
    	Channel websocketChannel = null;
        ServerBootstrap websocketServer = new ServerBootstrap();
        websocketServer.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .handler(new LoggingHandler(LogLevel.ERROR))
                .childHandler(new ShinobiWebSocketServerInitializer());
        try {
        	websocketChannel = websocketServer.bind(ServerConfig.WEBSOCKET_PORT).sync().channel();
            logger.trace("websocket server started on port {} ",ServerConfig.WEBSOCKET_PORT);
        } catch (InterruptedException e) {
        	logger.catching(Level.FATAL, e);
        	Thread.currentThread().interrupt();
        }
        return websocketChannel;
    }

    @Override
    public void stop() {
        // Shutting down the groups closes the channels registered on them, which lets the
        // closeFuture waits in start() return.
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }

	private void loadHazelcast() {
		// Hazelcast starts only when the factory flag is already on. A non-positive HAZELCAST_PORT
		// turns the flag off instead of starting.
		if(!ShinobiCacheFactory.isEnableHazelcast)
			return;
		if(CachingConfig.HAZELCAST_PORT<=0){
			ShinobiCacheFactory.setEnableHazelcast(false);
			return;
		}
		HazelcastServer.getInstance().start();
	}

	public void loadStartupService() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException{
		// Services listed by ServerConfig.getStartupServices(), run only when
		// IS_STARTUP_SERVICE_ENABLED is true.
		String[] services = ServerConfig.getStartupServices();
		callService(services);
	}
	
	public void loadLocalStartupService() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException{
		String[] services = ServerConfig.getLocalStartupServices();
		callService(services);
	}
	
	private void callService(String[] services) throws ClassNotFoundException,
			NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException,
			InstantiationException {
		// Services run in array order. The first exception stops the loop and propagates, so the
		// remaining services do not run.
		for(String item : services){
			// each entry is "className#methodName"
			String[] pair = item.trim().split("#");
			String serviceClass = pair[0];
			String serviceFunction = pair[1];
			
			Class<?> serviceType = Class.forName(serviceClass);
			// getMethod with no parameter types finds only a public method taking no arguments.
			// The class also needs a no-argument constructor.
			Method method = serviceType.getMethod(serviceFunction);
			// Each entry gets a fresh instance to call the method on, so no state is shared
			// between entries.
			method.invoke(serviceType.getDeclaredConstructor().newInstance());
		}
	}
	
	@Override
	public void loadFilter() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException{
		String[] filters = ServerConfig.getFilters();
		// Entries are "className#/context" and are registered in array order. An entry without
		// '#' throws ArrayIndexOutOfBoundsException.
		for(String item : filters){
			String[] pair = item.trim().split("#");
			// Only the whole entry is trimmed, not the text around '#'. For example "
			// com.x.AuthFilter#/api " gives the class "com.x.AuthFilter" and the context "/api";
			// any parts after a second '#' are ignored.
			ShinobiFilterChainManager.addFilter(pair[0],pair[1]);
		}
	}
	
	@Override
	public void loadApi() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException{
		Map<String,String> apis = ServerConfig.getApis();
		for (Map.Entry<String, String> entry : apis.entrySet()) {
			// Each key and value pair from the configuration is passed through unchanged; entries
			// from getAuthenApis go to putAuthen instead.
			ApiManager.put(entry.getKey(), entry.getValue());
		}
	}
	
	public void loadAuthenApi() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException{
		Map<String,String> apis = ServerConfig.getAuthenApis();
		for (Map.Entry<String, String> entry : apis.entrySet()) {
			ApiManager.putAuthen(entry.getKey(), entry.getValue());
		}
	}
	
	@Override
	public void loadRoute() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException{
		Map<String,String> routes = ServerConfig.getRoutes();
		for (Map.Entry<String, String> entry : routes.entrySet()) {
			// HTTP routes go to RouteProcessorManager, kept apart from the upload routes that
			// loadUploadRoute sends to UploadRouteProcessorManager.
			RouteProcessorManager.addRoute(entry.getKey(), entry.getValue());
		}
	}
	
	@Override
	public void loadUploadRoute() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException{
		Map<String,String> routes = ServerConfig.getUploadRoutes();
		for (Map.Entry<String, String> entry : routes.entrySet()) {
			UploadRouteProcessorManager.addRoute(entry.getKey(), entry.getValue());
		}
	}
	
}
