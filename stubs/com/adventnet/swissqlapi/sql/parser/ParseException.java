/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.parser;

public class ParseException extends Exception {
	public ParseException(String message) {
		super(message);
	}
}
