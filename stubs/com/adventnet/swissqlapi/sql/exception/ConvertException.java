/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.exception;

public class ConvertException extends Exception {
	public ConvertException(String message) {
		super(message);
	}
}
