package com.ralvezo.server.dto;

/**
 * A WebSocket message from a client, filled by Gson: {"type":"register","content":"<session>"}.
 */
public class MessageInDto {

	private String type;

	private String content;

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
}
