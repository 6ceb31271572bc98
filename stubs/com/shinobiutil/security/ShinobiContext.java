/* Stand-in for the outside library com.shinobiutil (no registry serves it): only the members this project calls. */
package com.shinobiutil.security;

/**
 * The signed-in user of a session.
 */
public class ShinobiContext {

	private final String username;

	public ShinobiContext(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
