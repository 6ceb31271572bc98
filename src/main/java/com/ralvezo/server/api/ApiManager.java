/*
 * Dispatches an HTTP API call to a handler picked by name from one of two registries, one for
 * plain APIs and one for authenticated ones. Registering stores a template instance under a name.
 * processApi uses only that template's class: it builds a new handler from it, injects the body,
 * path and request, and returns the handler's text output as bytes. Both registries are static and
 * shared, so handlers must be registered before requests arrive.
 */
package com.ralvezo.server.api;

import com.shinobiutil.exception.SnbException;

import io.netty.handler.codec.http.HttpRequest;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ApiManager {
    private static final Logger logger = LogManager.getLogger();

    private static final Map<String, ShinobiApi> apiCache = new ConcurrentHashMap<String, ShinobiApi>();

    private static final Map<String, ShinobiApi> authenApiCache = new ConcurrentHashMap<String, ShinobiApi>();

    public static byte[] processApi(HttpRequest request, String sessionid,
            String apipath, String bodyParam, boolean isAuthen) throws SnbException {
        byte[] result = new byte[0];

        // The path is expected as "/name/function", so "/user/login" splits into "", "user" and
        // "login", giving apiName "user" and functionName "login". A path with fewer than two
        // segments after the slash throws ArrayIndexOutOfBoundsException, which is not wrapped in
        // SnbException.
        String[] apiArr = apipath.split("/");
        String apiName = apiArr[1];
        String functionName = apiArr[2];

        ShinobiApi api = null;

        // a fresh instance of the registered class is created for every request; a name that is
        // not registered, or a class that cannot be constructed, throws SnbException
        try {
            if (!isAuthen) {
                api = apiCache.get(apiName).getClass()
                        .getDeclaredConstructor().newInstance();
            } else {
                api = authenApiCache.get(apiName).getClass()
                        .getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            throw new SnbException(e);
        }

        api.setBodyParam(bodyParam);
        api.setContextPath(apipath);
        api.setHttpRequest(request);

        String json = api.doGetContent(sessionid, functionName);

        // A null or empty result leaves the zero-length array from above, and getBytes uses the
        // platform default charset.
        if (json != null && !"".equals(json))
            result = json.getBytes();

        return result;
    }

    public static ShinobiApi getApiClass(String apiName) {
        // The plain registry is checked first, so a name registered in both resolves to the plain
        // handler.
        ShinobiApi api = apiCache.get(apiName);

        if (api == null) {
            api = authenApiCache.get(apiName);
        }
        return api;
    }

    public static void put(String apiName, ShinobiApi apiClass) {
        apiCache.put(apiName, apiClass);
    }

    public static void put(String apiName, String apiClassFullName)
            throws InstantiationException, IllegalAccessException,
            ClassNotFoundException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException,
            SecurityException {
        // The class is instantiated once here to serve as a template. It must implement ShinobiApi
        // and have a no-argument constructor, because processApi calls that constructor again for
        // each request. Registering a name again replaces the earlier entry.
        apiCache.put(apiName, (ShinobiApi) Class.forName(apiClassFullName)
                .getDeclaredConstructor().newInstance());
    }

    public static void putAuthen(String apiName, ShinobiApi authenApiClass) {
        authenApiCache.put(apiName, authenApiClass);
    }

    public static void putAuthen(String apiName, String apiClassFullName)
            throws InstantiationException, IllegalAccessException,
            ClassNotFoundException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException,
            SecurityException {
        authenApiCache.put(apiName, (ShinobiApi) Class.forName(apiClassFullName)
                .getDeclaredConstructor().newInstance());
    }

    private ApiManager() {
        super();
    }
}
