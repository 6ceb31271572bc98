/* Stand-in for the outside library com.shinobiutil (no registry serves it): only the members this project calls. */
package com.shinobiutil.exception;

/**
 * Checked error whose message is the error's value, e.g. "ERROR_SNBSESSION_INVALID".
 */
public class SnbException extends Exception {

	private static final long serialVersionUID = 1L;

	public SnbException(SnbError error) {
		super(error.getValue());
	}

	public SnbException(Exception cause) {
		super(cause);
	}
}
