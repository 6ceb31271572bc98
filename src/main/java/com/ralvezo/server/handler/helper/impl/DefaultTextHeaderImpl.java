/*
 * Sets only the Server header, from ServerConfig.SERVER_HEADER; DefaultImageHeaderImpl builds on
 * it and adds an ETag.
 */
package com.ralvezo.server.handler.helper.impl;

import com.ralvezo.server.config.ServerConfig;
import com.ralvezo.server.handler.helper.HeaderHelper;

import io.netty.handler.codec.http.HttpResponse;

public class DefaultTextHeaderImpl
    implements
    HeaderHelper
{
    
    @Override
    public void addHeader( HttpResponse response )
    {
        response.headers().set( "Server" , ServerConfig.SERVER_HEADER );
    }
    
}
