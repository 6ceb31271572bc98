/*
 * Upload contract where putObject returns the key used; implementations differ in how isReplace
 * and isVersion are honoured.
 */
package com.ralvezo.util.upload;

import com.shinobiutil.exception.SnbException;

import java.io.InputStream;

public interface ShinobiS3Upload  {

	String putObject(String bucket,String filepath, InputStream inputStream, String mime)throws SnbException;
	String putObject(String bucket,String filepath, InputStream inputStream, String mime,boolean isReplace, boolean isVersion)throws SnbException;

}
