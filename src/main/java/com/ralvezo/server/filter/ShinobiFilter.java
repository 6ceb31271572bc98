package com.ralvezo.server.filter;

import com.shinobiutil.exception.SnbException;

import io.netty.handler.codec.http.HttpRequest;

/**
 * A filter rejects a request by throwing SnbException. Returning normally lets the request
 * continue.
 */
public interface ShinobiFilter
{
    
    /**
     * @brief Filter method
     * @param request Http request
     * @throws SnbException
     */
    void filter( HttpRequest request ) throws SnbException;
    
}
