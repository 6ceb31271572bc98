/*
 * Adds a fixed set of headers to an HTTP response.
 */
package com.ralvezo.server.handler.helper;

import io.netty.handler.codec.http.HttpResponse;

public interface HeaderHelper
{
    public void addHeader( HttpResponse response );
}
