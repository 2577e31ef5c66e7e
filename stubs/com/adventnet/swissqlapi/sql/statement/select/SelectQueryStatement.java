/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;

import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryStatement extends SwisSQLStatement {
	private List<SelectColumn> selectItemList = new ArrayList<>();
	private FromClause fromClause;

	public SelectQueryStatement(PlainSelect select) {
		super(select);
		for (SelectItem<?> item : select.getSelectItems()) {
			selectItemList.add(new SelectColumn(item.getExpression(), item.getAliasName()));
		}
		List<FromTable> fromItems = new ArrayList<>();
		if (select.getFromItem() != null) {
			fromItems.add(new FromTable(select.getFromItem(), null));
		}
		if (select.getJoins() != null) {
			for (Join join : select.getJoins()) {
				fromItems.add(new FromTable(join.getRightItem(), join));
			}
		}
		fromClause = new FromClause(fromItems);
	}

	public List<SelectColumn> getSelectItemList() {
		return selectItemList;
	}

	public FromClause getFromClause() {
		return fromClause;
	}
}
