/* Stand-in for the outside library com.shinobiutil (no registry serves it): only the members this project calls. */
package com.shinobiutil.util;

public final class ServerConst {

	/** Name of the session cookie, also the key prefix of WebSocket sessions. */
	public static final String SNBSESSION = "SNBSESSION";

	private ServerConst() {
	}
}
