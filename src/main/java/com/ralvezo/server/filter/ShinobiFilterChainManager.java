package com.ralvezo.server.filter;

import com.shinobiutil.exception.SnbException;

import io.netty.handler.codec.http.HttpRequest;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static registry. filterClasses and filterNames stay paired by index, so they must only grow
 * together through addFilter.
 */
public class ShinobiFilterChainManager
{
    private static final Logger          logger        = LogManager.getLogger();
    
    private static final List<ShinobiFilter> filterClasses = new ArrayList<ShinobiFilter>();
    
    private static final List<String>        filterNames   = new ArrayList<String>();
    
    /**
     * Constructor of the class
     */
    private ShinobiFilterChainManager()
    {
        
    }
    
    /**
     * @brief Add a filter on the specify context.
     * @param filterClass
     *            Class filter
     * @param filterName
     *            Name of context
     */
    public static void addFilter( String filterClass ,
                                  String filterName )
        throws InstantiationException ,
        IllegalAccessException ,
        ClassNotFoundException ,
        IllegalArgumentException ,
        InvocationTargetException ,
        NoSuchMethodException ,
        SecurityException
    {
        // The instance is created and cast before the name is added. If this throws, neither list
        // changes and the pairing holds.
        filterClasses.add( ( ShinobiFilter ) Class.forName( filterClass ).getDeclaredConstructor().newInstance() );
        filterNames.add( filterName );
    }
    
    /**
     * @brief filter
     * @param request
     *            Request
     * @throws SnbException
     *             exception
     */
    public static void filter( HttpRequest request )
        throws SnbException
    {
        /* @brief Find and filter */
        String context = "";
        String contextPath = request.uri().split( "\\?" )[ 0 ].trim();
        // A URI of "/" or an empty URI has no first segment and passes with no filter run.
        if ( contextPath.length() > 1 )
        {
            // For example, "/api/user/1" splits to "", "api", "user", "1", so context becomes
            // "/api". Only the first path segment is compared.
            String arr[] = contextPath.split( "/" );
            context = new StringBuilder().append( "/" ).append( arr[ 1 ].trim() ).toString();
            int index = 0;
            /* @brief Try to find the name of the filter */
            int total = filterNames.size();
            // Every filter registered under the matching name runs, in registration order. The
            // first one to throw stops the rest.
            for ( index = 0; index < total; index++ )
            {
                /* @brief Filter if the name of the filter matched to context path */
                if ( context.equals( filterNames.get( index ) ) )
                {
                    ShinobiFilter filterClass = filterClasses.get( index );
                    filterClass.filter( request );
                }
            }
        }
    }
}
