/*
 * Defines the handlers that ApiManager dispatches to. ApiManager calls setBodyParam,
 * setContextPath and setHttpRequest on a new instance, then calls doGetContent with the session id
 * and function name, and a null or empty return becomes an empty body.
 */
package com.ralvezo.server.api;

import com.shinobiutil.exception.SnbException;

import io.netty.handler.codec.http.HttpRequest;

import java.lang.reflect.InvocationTargetException;

public interface ShinobiApi {
    public String getContent(String sessionid, String actionName)
            throws SnbException, InvocationTargetException,
            NoSuchMethodException;

    public String doGetContent(String sessionid, String actionName);

    public void setBodyParam(String bodyParam);

    public void setHttpRequest(HttpRequest request);

    public HttpRequest getHttpRequest();

    public void setContextPath(String contextPath);

    public byte[] exportExcel(String functionName) throws SnbException;
}
