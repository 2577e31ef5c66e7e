/*
 * Compiles a filter string once into a Predicate over EntityRow, so it can be tested on many rows
 * without parsing again. createFilter tokenizes with DataSourceFilter.tokenize, then Parser builds
 * the predicate by recursive descent: orExpr calls andExpr, which calls comparison, which goes
 * back to orExpr for parentheses. Column names become indexes while parsing, so an unknown column
 * fails in createFilter rather than in evaluate. The parser's pos is its only changing state and
 * lasts for one createFilter call.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.dao.DataSourceFilter;
import com.adventnet.mickey3.np.dao.DataSourceFilter.Token;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.meta.db.NTable;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Predicate;

/**
 * The in-memory counterpart of {@link DataSourceFilter} over one table's rows: comparisons of a
 * column of that table with a literal (= != &lt;&gt; &lt; &lt;= &gt; &gt;=), joined by AND and
 * OR (AND binding tighter), with parentheses. Numbers are compared as numbers; anything else as
 * the strings of the two values. A null column value makes its comparison false.
 */
public class NDataObjectFilter {
	private final Predicate<EntityRow> condition;

	private NDataObjectFilter(Predicate<EntityRow> condition) {
		this.condition = condition;
	}

	/**
	 * @param tableName the logical name of the table whose rows are filtered
	 * @param filterStr may be null: then every row matches
	 * @throws NoSuchColumnException for a column the table does not have
	 * @throws IllegalArgumentException when the filter cannot be read
	 */
	public static NDataObjectFilter createFilter(EntityDefn entityDefn, String tableName, String filterStr) {
		if(filterStr == null) {
			entityDefn.nTable(tableName);
			return new NDataObjectFilter(row -> true);
		}
		Parser parser = new Parser(tableName, entityDefn.nTable(tableName), filterStr);
		Predicate<EntityRow> condition = parser.orExpr();
		// Tokens left after a complete expression are trailing text: "a = 1 b" parses a = 1, stops
		// at b, and must fail rather than ignore it.
		if(parser.pos < parser.tokens.size()) {
			throw parser.error();
		}
		return new NDataObjectFilter(condition);
	}

	public boolean evaluate(EntityRow row) {
		return condition.test(row);
	}

	private static class Parser {
		private final String tableName;
		private final NTable table;
		private final String filterStr;
		private final List<Token> tokens;
		private int pos;

		private Parser(String tableName, NTable table, String filterStr) {
			this.tableName = tableName;
			this.table = table;
			this.filterStr = filterStr;
			this.tokens = DataSourceFilter.tokenize(filterStr);
		}

		private Predicate<EntityRow> orExpr() {
			Predicate<EntityRow> left = andExpr();
			// The match ignores case, so or and Or also join alternatives; Predicate.or skips the
			// right side once the left matches.
			while(isWord("OR")) {
				pos++;
				left = left.or(andExpr());
			}
			return left;
		}

		private Predicate<EntityRow> andExpr() {
			Predicate<EntityRow> left = comparison();
			// Because this loop sits inside orExpr's operands, AND binds tighter: a = 1 OR b = 2
			// AND c = 3 reads as a = 1 OR (b = 2 AND c = 3).
			while(isWord("AND")) {
				pos++;
				left = left.and(comparison());
			}
			return left;
		}

		private Predicate<EntityRow> comparison() {
			Token token = next();
			// A parenthesis restarts at orExpr, so nesting works to any depth; the matching
			// closing token is then required.
			if(token.kind() == Token.Kind.LPAREN) {
				Predicate<EntityRow> inner = orExpr();
				if(next().kind() != Token.Kind.RPAREN) {
					throw error();
				}
				return inner;
			}
			// Only a non-keyword word may start a comparison, so NOT, IS, LIKE, a literal on the
			// left and a ? parameter are all refused here.
			if(token.kind() != Token.Kind.WORD || token.isKeyword()) {
				throw error();
			}
			// Resolved now rather than inside the lambda, so the index is fixed once.
			int columnIndex = columnIndex(token.text());

			Token op = next();
			// Arithmetic signs also arrive as OP tokens, so a + 1 = 2 fails here at +.
			if(op.kind() != Token.Kind.OP || !isComparison(op.text())) {
				throw error();
			}
			Object literal = literal();
			String opText = op.text();
			return row -> {
				Object value = row.$(columnIndex);
				// A null value fails every operator, != included, as a comparison with NULL is not
				// true in SQL.
				return value != null && matches(compare(value, literal), opText);
			};
		}

		private int columnIndex(String columnRef) {
			int dot = columnRef.lastIndexOf('.');
			// A qualifier must equal the logical table name ignoring case: for table Emp, emp.name
			// and name both resolve, while Dept.name throws.
			if(dot >= 0 && !columnRef.substring(0, dot).equalsIgnoreCase(tableName)) {
				throw new NoSuchColumnException("No Such Column ["+columnRef+"] in table ["+tableName+"]");
			}
			// With no dot, dot+1 is 0 and the whole name is used.
			return table.column(columnRef.substring(dot+1)).index();
		}

		private Object literal() {
			Token token = next();
			// The tokenizer never yields a negative number, so a leading minus is folded in here:
			// a > -5 gives BigDecimal -5, and a minus before a string is refused.
			boolean negative = token.kind() == Token.Kind.OP && token.text().equals("-");
			if(negative) {
				token = next();
			}
			if(token.kind() == Token.Kind.NUMBER) {
				// Built from the token text rather than its Long value, so every numeric literal
				// is a BigDecimal and 007 becomes 7; compare depends on this to choose numeric
				// comparison.
				BigDecimal number = new BigDecimal(token.text());
				return negative ? number.negate() : number;
			}
			if(token.kind() == Token.Kind.STRING && !negative) {
				// value() is the string without its quotes and with '' made into ', so 'it''s'
				// gives it's.
				return token.value();
			}
			throw error();
		}

		private boolean isWord(String word) {
			return pos < tokens.size() && tokens.get(pos).kind() == Token.Kind.WORD
					&& tokens.get(pos).text().equalsIgnoreCase(word);
		}

		private Token next() {
			// Running out mid-expression, as in "a =", reports an error at the end.
			if(pos >= tokens.size()) {
				throw error();
			}
			return tokens.get(pos++);
		}

		private IllegalArgumentException error() {
			String at = pos < tokens.size() ? "near ["+tokens.get(pos)+"]" : "at its end";
			return new IllegalArgumentException("Cannot read the filter {"+filterStr+"} "+at);
		}
	}

	private static boolean isComparison(String op) {
		switch(op) {
			case "=": case "!=": case "<>": case "<": case "<=": case ">": case ">=":
				return true;
			default:
				return false;
		}
	}

	/**
	 * Only the sign of cmp counts; the default case means >= because isComparison has already
	 * limited op to seven operators.
	 */
	private static boolean matches(int cmp, String op) {
		switch(op) {
			case "=": return cmp == 0;
			case "!=": case "<>": return cmp != 0;
			case "<": return cmp < 0;
			case "<=": return cmp <= 0;
			case ">": return cmp > 0;
			default: return cmp >= 0;
		}
	}

	private static int compare(Object value, Object literal) {
		// Needs a Number value and a numeric literal: Integer 30 against literal 30.0 compares
		// equal, since BigDecimal.compareTo ignores scale.
		if(value instanceof Number && literal instanceof BigDecimal) {
			BigDecimal number = toBigDecimal((Number) value);
			if(number != null) {
				return number.compareTo((BigDecimal) literal);
			}
		}
		// Otherwise the two strings are compared in dictionary order: a String value "10" against
		// literal 9 compares "10" with "9" and counts as less.
		String text = literal instanceof BigDecimal ? ((BigDecimal) literal).toPlainString() : String.valueOf(literal);
		return String.valueOf(value).compareTo(text);
	}

	private static BigDecimal toBigDecimal(Number number) {
		if(number instanceof BigDecimal) {
			return (BigDecimal) number;
		}
		try {
			// Going through toString keeps a Double's short decimal form, so 0.1 stays 0.1; NaN or
			// infinity makes it fail, and the null returned sends compare to the string
			// comparison.
			return new BigDecimal(number.toString());
		}
		catch(NumberFormatException exp) {
			return null; // NaN or infinite
		}
	}
}
