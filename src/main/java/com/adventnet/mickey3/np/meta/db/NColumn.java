package com.adventnet.mickey3.np.meta.db;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * A column of an {@link NTable}, as the database catalogue describes it.
 */
public class NColumn {
	private static final Pattern NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d*)?([eE][+-]?\\d+)?|[+-]?\\.\\d+([eE][+-]?\\d+)?");

	private final int index;
	private final String name;
	private final int sqlType;
	private final boolean isKey;
	private final boolean isChild;
	private final boolean isNullable;
	private final Object defaultValue;

	NColumn(int index, String name, int sqlType, boolean isKey, boolean isChild, boolean isNullable, Object defaultValue) {
		this.index = index;
		this.name = name;
		this.sqlType = sqlType;
		this.isKey = isKey;
		this.isChild = isChild;
		this.isNullable = isNullable;
		this.defaultValue = defaultValue;
	}

	/**
	 * The 1-based ordinal place of this column in its table.
	 */
	public int index() {
		return index;
	}

	public String name() {
		return name;
	}

	int sqlType() {
		return sqlType;
	}

	/**
	 * Part of the primary key.
	 */
	public boolean isKey() {
		return isKey;
	}

	/**
	 * A foreign key points from this column.
	 */
	public boolean isChild() {
		return isChild;
	}

	public boolean isNullable() {
		return isNullable;
	}

	/**
	 * The literal default (a Long, a BigDecimal or a String), or null when there is none.
	 */
	public Object defaultValue() {
		return defaultValue;
	}

	/**
	 * Reads a catalogue COLUMN_DEF: a number or a single-quoted string gives its value; any other
	 * expression (a function, NULL, ...) gives null.
	 */
	static Object parseDefault(String columnDef) {
		if(columnDef == null) {
			return null;
		}
		String def = columnDef.trim();
		// Some databases wrap defaults in parentheses, e.g. ((0)) or ('a').
		while(def.length() > 1 && def.charAt(0) == '(' && def.charAt(def.length()-1) == ')') {
			def = def.substring(1, def.length()-1).trim();
		}
		if(NUMBER.matcher(def).matches()) {
			BigDecimal number = new BigDecimal(def);
			if(def.indexOf('.') < 0 && def.indexOf('e') < 0 && def.indexOf('E') < 0) {
				try {
					return number.longValueExact();
				}
				catch(ArithmeticException exp) {
					return number;
				}
			}
			return number;
		}
		if(def.length() >= 2 && def.charAt(0) == '\'' && def.charAt(def.length()-1) == '\'') {
			String content = def.substring(1, def.length()-1);
			// A lone quote inside means the text is not one literal, e.g. 'a' || 'b'.
			if(content.replace("''", "").indexOf('\'') < 0) {
				return content.replace("''", "'");
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
