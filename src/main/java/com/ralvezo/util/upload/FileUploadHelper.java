/*
 * Handles one uploaded file of a request; implementations need a no-argument constructor.
 */
package com.ralvezo.util.upload;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.multipart.FileUpload;

public interface FileUploadHelper {

	String processFile(String sessionid, HttpRequest request, FileUpload fileUpload, int fileindex);

	
}
