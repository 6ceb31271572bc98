/*
 * Sets the text headers, then adds an ETag of ServerConfig.BROWSER_ETAG, so image responses carry
 * both.
 */
package com.ralvezo.server.handler.helper.impl;

import com.ralvezo.server.config.ServerConfig;

import io.netty.handler.codec.http.HttpResponse;

public class DefaultImageHeaderImpl
    extends
    DefaultTextHeaderImpl
{
    
    @Override
    public void addHeader( HttpResponse response )
    {
        super.addHeader( response );
        response.headers().set( "ETag" , ServerConfig.BROWSER_ETAG );
    }
    
}
