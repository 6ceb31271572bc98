/* Stand-in for the outside library com.shinobiutil (no registry serves it): only the members this project calls. */
package com.shinobiutil.exception;

public interface SnbError {

	String getValue();

	String getCode();
}
