package com.adventnet.mickey3.np.dao;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.util.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A caller's SQL condition (<code>name = 'Ann' AND age &gt; 30</code>) made ready to bind: each
 * literal becomes <code>?</code> in {@link #filterStr()} with its value in {@link #params()}, and
 * each column is resolved through an {@link NColumnProvider}, which refuses unknown ones.
 */
public class DataSourceFilter {

	private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
			"AND", "OR", "NOT", "IS", "NULL", "LIKE", "IN", "BETWEEN", "TRUE", "FALSE", "ESCAPE"));

	private final String filterStr;
	private final Object[] params;

	private DataSourceFilter(String filterStr, Object[] params) {
		this.filterStr = filterStr;
		this.params = params;
	}

	/**
	 * @param filter may be null: then filterStr() is null and params() empty
	 * @throws NoSuchColumnException for a column the provider does not know
	 * @throws IllegalArgumentException when the filter cannot be read
	 */
	public static DataSourceFilter $(String filter, NColumnProvider provider) {
		if(filter == null) {
			return new DataSourceFilter(null, Utils.EMPTY_ARR);
		}

		List<Token> tokens = tokenize(filter);
		List<Object> params = new ArrayList<>();
		StringBuilder buff = new StringBuilder();
		Token prev = null;
		for(int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			String text = token.text();
			if(token.kind() == Token.Kind.STRING || token.kind() == Token.Kind.NUMBER) {
				text = "?";
				params.add(token.value());
			}
			else if(token.kind() == Token.Kind.WORD && !token.isKeyword()) {
				boolean isFunction = i+1 < tokens.size() && tokens.get(i+1).kind() == Token.Kind.LPAREN;
				if(!isFunction) {
					text = provider.column(text);
				}
			}

			boolean noSpace = prev == null || prev.kind() == Token.Kind.LPAREN
					|| token.kind() == Token.Kind.RPAREN || token.kind() == Token.Kind.COMMA
					|| (token.kind() == Token.Kind.LPAREN && prev.kind() == Token.Kind.WORD && !prev.isKeyword());
			if(!noSpace) {
				buff.append(' ');
			}
			buff.append(text);
			prev = token;
		}
		return new DataSourceFilter(buff.toString(), params.toArray());
	}

	/**
	 * The condition with <code>?</code> for each literal, or null when no filter was given.
	 */
	public String filterStr() {
		return filterStr;
	}

	/**
	 * The literals' values, in order.
	 */
	public Object[] params() {
		return params;
	}

	/**
	 * A piece of a condition.
	 */
	public static final class Token {
		public enum Kind { STRING, NUMBER, WORD, OP, LPAREN, RPAREN, COMMA, PARAM }

		private final Kind kind;
		private final String text;
		private final Object value;

		private Token(Kind kind, String text, Object value) {
			this.kind = kind;
			this.text = text;
			this.value = value;
		}

		public Kind kind() {
			return kind;
		}

		/**
		 * The token as written (a string literal with its quotes).
		 */
		public String text() {
			return text;
		}

		/**
		 * A literal's value: a String, a Long or a BigDecimal; null for other tokens.
		 */
		public Object value() {
			return value;
		}

		/**
		 * A WORD that is one of AND OR NOT IS NULL LIKE IN BETWEEN TRUE FALSE ESCAPE, in any case.
		 */
		public boolean isKeyword() {
			return kind == Kind.WORD && KEYWORDS.contains(text.toUpperCase(Locale.ROOT));
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Splits a condition into tokens: single-quoted strings ('' inside stands for '), numbers,
	 * words (identifiers, qualified with dots, and keywords), operators, parentheses, commas and ?.
	 * @throws IllegalArgumentException for an unbalanced quote or a character that fits none
	 */
	public static List<Token> tokenize(String filter) {
		List<Token> tokens = new ArrayList<>();
		int len = filter.length();
		int i = 0;
		while(i < len) {
			char c = filter.charAt(i);
			int start = i;
			if(Character.isWhitespace(c)) {
				i++;
			}
			else if(c == '\'') {
				StringBuilder value = new StringBuilder();
				i++;
				while(true) {
					if(i >= len) {
						throw new IllegalArgumentException("Unbalanced quote in the filter {"+filter+"}");
					}
					char ch = filter.charAt(i++);
					if(ch == '\'') {
						if(i < len && filter.charAt(i) == '\'') {
							value.append('\'');
							i++;
							continue;
						}
						break;
					}
					value.append(ch);
				}
				tokens.add(new Token(Token.Kind.STRING, filter.substring(start, i), value.toString()));
			}
			else if(Character.isDigit(c)) {
				while(i < len && Character.isDigit(filter.charAt(i))) {
					i++;
				}
				boolean isDecimal = i < len && filter.charAt(i) == '.';
				if(isDecimal) {
					i++;
					while(i < len && Character.isDigit(filter.charAt(i))) {
						i++;
					}
				}
				if(i < len && isWordPart(filter.charAt(i))) {
					throw new IllegalArgumentException("Bad number at position ["+start+"] in the filter {"+filter+"}");
				}
				String text = filter.substring(start, i);
				tokens.add(new Token(Token.Kind.NUMBER, text, toNumber(text, isDecimal)));
			}
			else if(Character.isLetter(c) || c == '_' || c == '$') {
				while(i < len && (isWordPart(filter.charAt(i)) || filter.charAt(i) == '.')) {
					i++;
				}
				tokens.add(new Token(Token.Kind.WORD, filter.substring(start, i), null));
			}
			else if(c == '<' || c == '>' || c == '!' || c == '=') {
				i++;
				if(i < len && (filter.charAt(i) == '=' || (c == '<' && filter.charAt(i) == '>'))) {
					i++;
				}
				String op = filter.substring(start, i);
				if(op.equals("!")) {
					throw new IllegalArgumentException("Bad operator at position ["+start+"] in the filter {"+filter+"}");
				}
				tokens.add(new Token(Token.Kind.OP, op, null));
			}
			else if(c == '+' || c == '-' || c == '*' || c == '/') {
				i++;
				tokens.add(new Token(Token.Kind.OP, String.valueOf(c), null));
			}
			else if(c == '(' || c == ')' || c == ',' || c == '?') {
				i++;
				Token.Kind kind = c == '(' ? Token.Kind.LPAREN : c == ')' ? Token.Kind.RPAREN
						: c == ',' ? Token.Kind.COMMA : Token.Kind.PARAM;
				tokens.add(new Token(kind, String.valueOf(c), null));
			}
			else {
				throw new IllegalArgumentException("Unexpected character ["+c+"] at position ["+start+"] in the filter {"+filter+"}");
			}
		}
		return tokens;
	}

	private static boolean isWordPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	private static Object toNumber(String text, boolean isDecimal) {
		BigDecimal number = new BigDecimal(text);
		if(!isDecimal) {
			try {
				return number.longValueExact();
			}
			catch(ArithmeticException exp) {
				// too large for a Long
			}
		}
		return number;
	}

	/**
	 * Resolves a column named in a filter to the text that the SQL must carry.
	 */
	public interface NColumnProvider {
		/**
		 * @throws NoSuchColumnException for an unknown column
		 */
		String column(String columnRef) throws NoSuchColumnException;
	}

	/**
	 * The columns of an entity's tables: <code>Table.column</code> by logical name, written as
	 * given, or a bare name, written qualified by the first table (main, then elements) that holds
	 * it.
	 */
	public static class EntityColumnProvider implements NColumnProvider {
		private final EntityDefn entityDefn;

		public EntityColumnProvider(EntityDefn entityDefn) {
			this.entityDefn = entityDefn;
		}

		@Override
		public String column(String columnRef) throws NoSuchColumnException {
			int dot = columnRef.lastIndexOf('.');
			if(dot >= 0) {
				String tableName = columnRef.substring(0, dot);
				if(!entityDefn.hasTable(tableName)) {
					throw new NoSuchColumnException("No Such Table ["+tableName+"] for the column ["+columnRef+"] in this entity");
				}
				entityDefn.nTable(tableName).column(columnRef.substring(dot+1));
				return columnRef;
			}
			List<String> tableNames = entityDefn.sortedTableNames();
			for(String tableName : tableNames) {
				try {
					entityDefn.nTable(tableName).column(columnRef);
					return tableName + '.' + columnRef;
				}
				catch(NoSuchColumnException exp) {
					// not in this table; try the next
				}
			}
			throw new NoSuchColumnException("No Such Column ["+columnRef+"] in the tables "+tableNames+" of this entity");
		}
	}

	/**
	 * The columns of one table: a bare name, or one qualified by the table's own name, written as
	 * given.
	 */
	public static class TableColumnProvider implements NColumnProvider {
		private final NTable table;

		public TableColumnProvider(NTable table) {
			this.table = table;
		}

		@Override
		public String column(String columnRef) throws NoSuchColumnException {
			int dot = columnRef.lastIndexOf('.');
			if(dot >= 0 && !columnRef.substring(0, dot).equalsIgnoreCase(table.name())) {
				throw new NoSuchColumnException("No Such Column ["+columnRef+"] in table ["+table.name()+"]");
			}
			table.column(columnRef.substring(dot+1));
			return columnRef;
		}
	}
}
