/*
 * Singleton that reads the s3provider system property on each call: "Minio" gives MinioS3, while
 * "Amazon", an unset property or any other value gives AmazonShinobiS3.
 */
package com.ralvezo.util.upload;

public class ShinobiS3UploadFactory {
	
	private static final ShinobiS3UploadFactory instance = new ShinobiS3UploadFactory();
	
	public static ShinobiS3UploadFactory getInstance() {
		return instance;
	}
	
private ShinobiS3UploadFactory() {
	
}	

public ShinobiS3Upload getShinobiUpload() {
	
	
	ShinobiS3Upload upload;
	
	String s3Provider = System.getProperty("s3provider","Amazon");
	
	switch (s3Provider) {
	case "Amazon":
		upload= new AmazonShinobiS3();
		break;

	case "Minio":
		upload= new MinioS3();
		break;	
		
	default:
		upload= new AmazonShinobiS3();
		break;
	}
	
	return upload;
	
}

}
