/*
 * Uploads to a MinIO endpoint from ServerConfig through one static client shared by every
 * instance, built with region "us-east-1". If building it fails in the static block, the error is
 * only printed and the first putObject tries again. The six-argument form ignores isReplace and
 * isVersion.
 */
package com.ralvezo.util.upload;

import com.ralvezo.server.config.ServerConfig;
import com.shinobiutil.exception.SnbException;

import io.minio.MinioClient;
import io.minio.errors.InvalidEndpointException;
import io.minio.errors.InvalidPortException;

import java.io.InputStream;

public class MinioS3 implements ShinobiS3Upload {

	private static MinioClient minioClient = null;
	
	
	static {
		try {
			minioClient = new MinioClient(ServerConfig.BUCKET_URL, ServerConfig.BUCKET_AK, ServerConfig.BUCKET_SK,"us-east-1");
		} catch (InvalidEndpointException e) {
			e.printStackTrace();
		} catch (InvalidPortException e) {
			e.printStackTrace();
		}  
	}
	
	@Override
	public String putObject(String bucket,String filepath,InputStream filecontent, String mimetype)  throws SnbException{
		try {
			if (minioClient==null)
				minioClient = new MinioClient(ServerConfig.BUCKET_URL, ServerConfig.BUCKET_AK, ServerConfig.BUCKET_SK,"us-east-1");
		
			// The object size is filecontent.available(), so the stream must report its full
			// remaining length.
			minioClient.putObject(bucket,filepath,filecontent,(long) filecontent.available(), null, null, mimetype);
			return filepath;
		}
		catch (Exception e) {
		 // Every failure, including a bad endpoint or port, is wrapped in SnbException.
		 throw new SnbException(e);
		}
	}

	@Override
	public String putObject(String bucket,String filepath,InputStream filecontent, String mimetype, boolean isReplace,boolean isVersion) throws SnbException {
		 putObject(bucket,filepath,filecontent,mimetype);
		 return filepath;
	}

}
