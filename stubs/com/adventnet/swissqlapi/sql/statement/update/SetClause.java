/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.update;

import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.update.UpdateSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The SET items as tokens in order: a TableColumn naming each target column, then a SelectColumn
 * holding its value.
 */
public class SetClause {
	private List<Object> expression = new ArrayList<>();

	SetClause(List<UpdateSet> updateSets) {
		for (UpdateSet set : updateSets) {
			for (int i = 0; i < set.getColumns().size(); i++) {
				Column column = set.getColumns().get(i);
				expression.add(new TableColumn(null, column.getColumnName()));
				expression.add(new SelectColumn(set.getValues().get(i), null));
			}
		}
	}

	public List<Object> getExpression() {
		return expression;
	}
}
