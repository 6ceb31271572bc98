package com.ralvezo.server.dto;

/**
 * A WebSocket message for the client registered under sessionid (SNBSESSION-prefixed).
 */
public class MessageOutDto {

	private final String sessionid;

	private final String content;

	public MessageOutDto(String sessionid, String content) {
		this.sessionid = sessionid;
		this.content = content;
	}

	public String getSessionid() {
		return sessionid;
	}

	public String getContent() {
		return content;
	}
}
