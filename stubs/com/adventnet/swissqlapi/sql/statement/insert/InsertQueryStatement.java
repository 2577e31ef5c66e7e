/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.insert;

import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;

import net.sf.jsqlparser.statement.insert.Insert;

public class InsertQueryStatement extends SwisSQLStatement {
	private InsertClause insertClause;
	private ValuesClause valuesClause;

	public InsertQueryStatement(Insert insert) {
		super(insert);
		insertClause = new InsertClause(tableExpression(insert.getTable()));
		valuesClause = new ValuesClause(insert.getValues());
	}

	public InsertClause getInsertClause() {
		return insertClause;
	}

	public ValuesClause getValuesClause() {
		return valuesClause;
	}
}
