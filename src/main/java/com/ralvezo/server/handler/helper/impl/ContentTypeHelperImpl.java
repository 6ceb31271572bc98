/*
 * Sets the Content-Type, cache and extra headers of an HTTP response from the request path. Two
 * static tables, keyed by extension with its leading dot, give the MIME type and the header
 * helper, and ".html" is the fallback for both. Paths with no dot are sorted by prefix into JSON,
 * Excel download or HTML. Paths with a dot use the text after the last dot.
 */
package com.ralvezo.server.handler.helper.impl;

import com.ralvezo.server.config.ServerConfig;
import com.ralvezo.server.handler.helper.ContentTypeHelper;
import com.ralvezo.server.handler.helper.HeaderHelper;

import io.netty.handler.codec.http.HttpResponse;

import java.util.HashMap;
import java.util.Map;

public class ContentTypeHelperImpl
    implements
    ContentTypeHelper
{
    
    /**
     * Maps an extension with its leading dot to the Content-Type value; filled once in the static
     * block and only read after that.
     */
    private static final Map<String ,
        String>        extensionMapping   = new HashMap<String ,
            String>();
    
    private static final Map<String ,
        HeaderHelper>  headerMapping      = new HashMap<String ,
            HeaderHelper>();
    
    /**
     * Key used when a path has no dot or its extension is in neither table.
     */
    private static final String DEFAULT_EXTENSION = ".html";
    
    static
    {
        /* @brief Add extension mapping */
        extensionMapping.put( DEFAULT_EXTENSION ,
                              "text/html; charset=utf-8" );
        headerMapping.put( DEFAULT_EXTENSION ,
                           new DefaultTextHeaderImpl() );
        
        extensionMapping.put( ".js" ,
                              "application/javascript" );
        headerMapping.put( ".js" ,
                           new DefaultTextHeaderImpl() );
        
        extensionMapping.put( ".css" ,
                              "text/css" );
        headerMapping.put( ".css" ,
                           new DefaultTextHeaderImpl() );
        
        extensionMapping.put( ".json" ,
                              "application/json; charset=utf-8" );
        headerMapping.put( ".json" ,
                           new DefaultTextHeaderImpl() );
        
        extensionMapping.put( ".txt" ,
                              "text/plain; charset=utf-8" );
        headerMapping.put( ".txt" ,
                           new DefaultTextHeaderImpl() );
        
        // Image extensions get the image header helper, while the text-like ones above get the
        // text helper.
        extensionMapping.put( ".png" ,
                              "image/png" );
        headerMapping.put( ".png" ,
                           new DefaultImageHeaderImpl() );
        
        extensionMapping.put( ".gif" ,
                              "image/gif" );
        headerMapping.put( ".gif" ,
                           new DefaultImageHeaderImpl() );
        extensionMapping.put( ".jpg" ,
                              "image/jpeg" );
        headerMapping.put( ".jpg" ,
                           new DefaultImageHeaderImpl() );
        
        extensionMapping.put( ".jpeg" ,
                              "image/jpeg" );
        headerMapping.put( ".jpeg" ,
                           new DefaultImageHeaderImpl() );
        
        extensionMapping.put( ".svg" ,
                              "image/svg+xml" );
        headerMapping.put( ".svg" ,
                           new DefaultImageHeaderImpl() );
        
    }
    
    @Override
    public void processContentType( HttpResponse response ,
                                    String contextPath )
    {
        // lastIndexOf scans the whole path, so a dot in a directory counts: "/v1.2/page" yields
        // ".2/page", which is in no table and so falls back to ".html".
        int extensionIndex = contextPath.lastIndexOf( '.' );
        if ( extensionIndex < 0 )
        {
            String contentType;
            // Both prefixes include the trailing slash, so a bare "/api" path is served as HTML.
            if ( contextPath.startsWith( "/api/" ) || contextPath.startsWith( "/authenapi/" ) )
            {
                contentType = "application/json; charset=utf-8";
            }
            else if (contextPath.startsWith("/exportfile/excel")) {
            	contentType = "application/ms-excel";
            	// Content-Disposition tells the client to save the body as a file named
            	// export.xlsx rather than display it.
            	response.headers().set("Content-Disposition",
                        "attachment; filename=export.xlsx");
            }
            else
            {
                contentType = "text/html; charset=utf-8";
                response.headers().set( "Cache-Control" , "private" );
            }
            // Dotless paths always take the ".html" header helper, whichever content type was
            // picked above.
            headerMapping.get( DEFAULT_EXTENSION ).addHeader( response );
            // Set after the helper runs, so this value replaces any Content-Type the helper may
            // have added.
            response.headers().set( "Content-Type" , contentType );
        }
        else
        {
            // Keeps the dot, e.g. "/static/app.min.js" gives ".js".
            String extension = contextPath.substring( extensionIndex );
            
            /* @brief Add header for response */
            HeaderHelper header = headerMapping.get( extension );
            // An unknown extension such as ".woff" falls back to the ".html" header helper.
            if ( header == null )
            {
                header = headerMapping.get( DEFAULT_EXTENSION );
            }
            header.addHeader( response );
            
            /* @brief Add cache for response */
            response.headers().set("Cache-Control", ServerConfig.BROWSER_CACHE_CONTROL);
            /* @brief Add content type for response */
            String contentType = extensionMapping.get( extension );
            // Same fallback for the type: ".woff" is sent as "text/html; charset=utf-8".
            if ( contentType == null )
            {
                contentType = extensionMapping.get( DEFAULT_EXTENSION );
            }
            response.headers().set( "Content-Type" , contentType );
        }
    }
    
}
