/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.delete.DeleteQueryStatement;
import com.adventnet.swissqlapi.sql.statement.insert.InsertQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.update.UpdateQueryStatement;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

public class SwisSQLAPI {
	private String sql;

	public SwisSQLAPI(String sql) {
		this.sql = sql;
	}

	/**
	 * A statement that is none of SELECT, INSERT, UPDATE and DELETE comes back as a plain
	 * SwisSQLStatement. A SELECT other than a plain one (a UNION, say) cannot be converted.
	 */
	public SwisSQLStatement parse() throws ParseException, ConvertException {
		Statement stmt;
		try {
			stmt = CCJSqlParserUtil.parse(sql);
		} catch (JSQLParserException exp) {
			throw new ParseException(exp.getMessage());
		}
		if (stmt instanceof PlainSelect) {
			return new SelectQueryStatement((PlainSelect) stmt);
		}
		if (stmt instanceof Select) {
			throw new ConvertException("Only a plain SELECT is supported {" + sql + "}");
		}
		if (stmt instanceof Insert) {
			return new InsertQueryStatement((Insert) stmt);
		}
		if (stmt instanceof Update) {
			return new UpdateQueryStatement((Update) stmt);
		}
		if (stmt instanceof Delete) {
			return new DeleteQueryStatement((Delete) stmt);
		}
		return new SwisSQLStatement(stmt);
	}
}
