/*
 * Uploads a stream to the S3-compatible endpoint named in ServerConfig and returns the key it
 * used. The four-argument form delegates with isReplace false and isVersion true, so a default
 * upload gets a timestamped key. Otherwise isReplace overwrites at filepath, and write-if-absent
 * stores only when the key is free. In that last case filepath is returned even when nothing was
 * written.
 */
package com.ralvezo.util.upload;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.ralvezo.server.config.ServerConfig;
import com.shinobiutil.exception.SnbException;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AmazonShinobiS3 implements ShinobiS3Upload{

	private static final Logger logger = LogManager.getLogger();
	
	
	@Override
	public String putObject(String bucket,String filepath,InputStream filecontent,String mimetype) throws SnbException {
		return putObject(bucket,filepath,filecontent,mimetype,false,true);
	}

	@Override
	public String putObject(String bucket,String filepath,InputStream filecontent, String mimetype, boolean isReplace,boolean isVersion)throws SnbException {
		// filename changes only in the versioned branch; it is the value logged and returned.
		String filename = filepath;
		
		AWSCredentials credentials = new BasicAWSCredentials(ServerConfig.BUCKET_AK, ServerConfig.BUCKET_SK);
		
		// A new client is built on every call from the current ServerConfig values, and shut down
		// when the call ends.
		final AmazonS3 s3client = AmazonS3ClientBuilder
		  .standard()
		  .withCredentials(new AWSStaticCredentialsProvider(credentials))
		  .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(ServerConfig.BUCKET_URL, ServerConfig.BUCKET_REGION))
		  .build();
		
		try {
			ObjectMetadata mime = new ObjectMetadata();
			mime.setContentType(mimetype);
		
			if (!isReplace) {
				if (isVersion) {
				
					// versioned upload: insert a timestamp before the file extension
					String currentTime = String.valueOf(System.nanoTime());
					// The last dot of the file name splits it: "img/a.png" becomes
					// "img/a_<nanoTime>.png", and "img/a" or "v1.2/a" gets "_<nanoTime>" at its end.
					int index = filepath.lastIndexOf(".");
					// With no dot and no slash both indexes are -1, so the equality also sends
					// index to the end: "a" becomes "a_<nanoTime>".
					if (index <= filepath.lastIndexOf("/")) {
						index = filepath.length();
					}
					String name=filepath.substring(0, index);
					String fileType=filepath.substring(index);
					filename = name+"_"+currentTime+fileType;
					s3client.putObject(bucket, filename,filecontent , mime);
				
				}
				else {
					// If the key already exists, the stream is not read and filepath is still
					// returned.
					boolean isFileExist = s3client.doesObjectExist(bucket, filepath);
					if (!isFileExist) {
						s3client.putObject(bucket, filepath,filecontent , mime);
					
					}
				}
			}
			else {
				// isReplace takes precedence over isVersion: the key is used as given and any
				// existing object is overwritten.
				s3client.putObject(bucket, filepath,filecontent , mime);
			}
		} finally {
			// Runs even when an SDK call throws; those exceptions are not wrapped into
			// SnbException here.
			s3client.shutdown();
		}
		
		logger.trace("uploaded file: {} ",filename);
		return filename;
	}
	
}
