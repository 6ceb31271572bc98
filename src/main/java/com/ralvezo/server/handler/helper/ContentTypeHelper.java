/*
 * Sets response content-type headers from the requested path.
 */
package com.ralvezo.server.handler.helper;

import io.netty.handler.codec.http.HttpResponse;

public interface ContentTypeHelper
{
    public void processContentType( HttpResponse response ,
                                    String contextPath );
}
