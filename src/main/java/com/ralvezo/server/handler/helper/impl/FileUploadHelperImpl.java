/*
 * Checks an uploaded multipart file, stores it through the uploader from ShinobiS3UploadFactory in
 * a bucket chosen by the request path, and returns a JSON string describing the outcome.
 * processFile reads the upload bytes, detects the real type by content against one of two
 * whitelists, checks the session, builds a per-user object key, compresses JPEG and PNG data,
 * uploads, and builds the public URL. Any exception inside processFile becomes a JSON reply with
 * result "fail" instead of being thrown.
 */
package com.ralvezo.server.handler.helper.impl;

import com.google.gson.Gson;
import com.hazelcast.util.MD5Util;
import com.j256.simplemagic.ContentInfo;
import com.j256.simplemagic.ContentInfoUtil;
import com.ralvezo.server.config.ServerConfig;
import com.ralvezo.server.exception.SnbErrorCode;
import com.ralvezo.util.upload.FileUploadHelper;
import com.ralvezo.util.upload.ShinobiS3Upload;
import com.ralvezo.util.upload.ShinobiS3UploadFactory;
import com.shinobiutil.exception.SnbException;
import com.shinobiutil.security.ShinobiContext;
import com.shinobiutil.util.ShinobiUtil;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.multipart.FileUpload;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUploadHelperImpl
    implements
    FileUploadHelper
{
    private static final Logger logger = LogManager.getLogger();
    
    /* @brief Accepted mime types mapped to their file extensions */
    private static final Map<String,String> validImageTypes = new HashMap<String,String>(); 
    /**
     * Superset of validImageTypes; two RAR MIME types both map to "rar".
     */
    private static final Map<String,String> validFileTypes = new HashMap<String,String>();
    
    static {
    	validImageTypes.put("image/png", "png");
    	validImageTypes.put("image/jpeg", "jpg");
    	validImageTypes.put("image/gif", "gif");
    	
    	validFileTypes.put("image/png", "png");
    	validFileTypes.put("image/jpeg", "jpg");
    	validFileTypes.put("image/gif", "gif");
    	validFileTypes.put("application/pdf", "pdf");
    	validFileTypes.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
    	validFileTypes.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet","xlsx");
    	validFileTypes.put("application/zip", "zip");
    	validFileTypes.put("application/rar", "rar");
    	validFileTypes.put("application/x-rar","rar");
    	validFileTypes.put("application/msword","doc");
    }
    
    @Override
    public String processFile( String sessionid ,
                               HttpRequest request ,
                               FileUpload fileUpload ,
                               int fileindex )
    {
        try
        {
        	String mimeType = null;
            logger.trace("create minioClient");
            
            logger.trace("processing upload");
            // The whole upload is held in memory; this stream is what gets uploaded unless
            // compression replaces it below.
            ByteArrayInputStream bais = new ByteArrayInputStream(fileUpload.get());
            // Returns null when the leading bytes are not recognised; the value is passed to
            // putObject as is, even after compression.
            mimeType = URLConnection.guessContentTypeFromStream(bais);
            
            String fileName = fileUpload.getFilename();
            String uri = request.uri();
            // The first path segment, without the query string, picks the behaviour; for example,
            // "/uploadfile/x" and "/uploadfile?v=1" give "uploadfile".
            String command = uri.split( "\\?" )[ 0 ].split( "/" )[ 1 ];
            String fileType = "";
            // Only "uploadimage" is limited to images; every other command accepts the wider file
            // list.
            if ("uploadimage".equals(command)) {
            	fileType = checkFileValid(fileUpload.get(),validImageTypes);
            }
            else
            {
            	fileType = checkFileValid(fileUpload.get(),validFileTypes);
            }
            
            // Null for any command other than the three upload commands.
            String bucket = getBucket( request ,command );

            fileName = fileName.replaceAll(" ", "_");
            logger.trace( "check sessionid: {}" , sessionid );
			/* @brief Validation session */
			ShinobiContext context = ShinobiUtil.getAuthenContext( sessionid );
            // The session is checked after type detection, so an unsupported file fails with
            // FILE_TYPE_NOT_SUPPORTED even when the session is invalid.
            if ( context == null )
            {
                throw new SnbException( SnbErrorCode.SNBSESSION_INVALID );
            }
            
            if (command.equals( "uploadavatar" ))
            {
                // Depends only on the username, so each new avatar of a user overwrites the
                // previous object under the same key.
                fileName = ShinobiUtil.SHA256( context.getUsername() + "_avatar" ) + "." + fileType;
            }
            else if (command.equals( "uploadimage" )) {
            	// The original name is cut to its last path segment; commands not listed here keep
            	// the name with spaces replaced.
            	fileName = getBaseName(fileUpload.getFilename());
            }
            else if (command.equals( "uploadfile" )) {
            	fileName = getBaseName(fileUpload.getFilename());
            }
            // Hashing the username gives each user a fixed folder inside the bucket.
            String usernamedir = MD5Util.toMD5String( context.getUsername() );
            
            /* @brief Compress jpg, png image */
            if ("jpg".equals(fileType.toLowerCase())|| "png".equals(fileType.toLowerCase())) {
            	// Only the uploaded copy is compressed; the type check above ran on the original
            	// bytes.
            	byte [] compressed = ShinobiUtil.compressImage(fileUpload.get(), fileType);
            	bais = new ByteArrayInputStream(compressed);
            }
            
            /* @brief Upload the file to storage */
            ShinobiS3Upload shinobiS3Upload = ShinobiS3UploadFactory.getInstance().getShinobiUpload();
            String urlFileName = usernamedir + "/" + fileName;
            // The key returned by putObject, not the one passed in, is used to build the URL.
            urlFileName = shinobiS3Upload.putObject(bucket, urlFileName, bais,mimeType);
            bais.close();
            
            /* @brief Build content as json string */
            String fileUrl = ServerConfig.BUCKET_IMAGE_URL;
            // Compares the detected extension, so a PNG sent to "uploadfile" still gets the image
            // URL base.
            if (!validImageTypes.containsValue(fileType)) {
            	fileUrl = ServerConfig.BUCKET_FILE_URL;
            }
            
            Map<String,String> contentMap = new HashMap<String,String>();
            contentMap.put("url", fileUrl + "/" + bucket + "/" + urlFileName);
            contentMap.put("type", fileType);
            // Echoed back as text so the caller can match this reply to its position among several
            // uploads.
            contentMap.put("fileindex", String.valueOf(fileindex));
            contentMap.put("filename", fileName);
            
            /* @brief Build the result as json string */
            Map<String,Object> result = new HashMap<String,Object>();
            result.put("result", "success");
            result.put("content", contentMap);

            Gson gson = new Gson();
            return gson.toJson(result);

        }
        catch ( Exception e )
        {
            logger.catching( Level.TRACE , e );
            Map<String,String> failResult = new HashMap<String,String>();
            failResult.put("result", "fail");
            // String.valueOf turns a missing message into the text "null" instead of a null JSON
            // value.
            failResult.put("content", String.valueOf(e.getMessage()));
            return new Gson().toJson(failResult);
        }
    }
    
    /**
     * Keeps the text after the last '/' or '\', e.g. "C:\docs\a.pdf" gives "a.pdf" and
     * "../x/y.png" gives "y.png"; a bare "." or ".." is rejected.
     */
    private String getBaseName(String name) throws SnbException
    {
    	String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    	if (".".equals(base) || "..".equals(base))
    	{
    		throw new SnbException(SnbErrorCode.FILE_TYPE_NOT_SUPPORTED);
    	}
    	return base;
    }
    
    /**
     * Identifies the type by content rather than by the name the client gave, and returns the
     * extension for it, e.g. "application/x-rar" gives "rar"; throws FILE_TYPE_NOT_SUPPORTED when
     * nothing matches or the type is not in validMap.
     */
    private String checkFileValid(byte [] content, Map<String, String> validMap) throws SnbException
    {
    	ContentInfoUtil util = new ContentInfoUtil();
    	
    	ContentInfo info = util.findMatch(content);
    	if (info == null)
    	{
    		throw new SnbException(SnbErrorCode.FILE_TYPE_NOT_SUPPORTED);
    	}
    	logger.trace(info.getMimeType());
    	if (!validMap.containsKey(info.getMimeType())) 
    	{
    		throw new SnbException(SnbErrorCode.FILE_TYPE_NOT_SUPPORTED);
    	}
    	return validMap.get(info.getMimeType());
    }
    
    private String getBucket(HttpRequest request, String command) throws SnbException
    {
        /* @brief Bucket for avatar upload */
        if ( "uploadavatar".equals( command ) )
        {
            return ServerConfig.BUCKET_AVATAR;
        }
        else if ( "uploadimage".equals( command ) )
        {
            return ServerConfig.BUCKET_IMAGE;
        }
        else if ( "uploadfile".equals( command ) )
        {
            return ServerConfig.BUCKET_FILE;
        }
        // Reached for any unlisted command; callers get null rather than an exception here.
        return null;
    }
}
