/*
 * An immutable result, content and message triple with no getters, so Gson reads its fields by
 * reflection.
 */
package com.ralvezo.server.handler.impl;

/**
 * API answer serialized by Gson.
 */
public class ApiResponseJson {

	private final String result;

	private final String content;

	private final String message;

	public ApiResponseJson(String result, String content, String message) {
		this.result = result;
		this.content = content;
		this.message = message;
	}
}
