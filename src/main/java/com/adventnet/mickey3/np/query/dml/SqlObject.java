package com.adventnet.mickey3.np.query.dml;

import com.adventnet.mickey3.util.Utils;

import java.util.List;

/**
 * A parsed DML statement.
 */
public interface SqlObject {

  enum TYPE { SELECT, INSERT, UPDATE, DELETE }

  /**
   * The bind parameters of a statement.
   */
  class ParamsInfo {
    private final int userParamsCount;

    public ParamsInfo(int userParamsCount) {
      this.userParamsCount = userParamsCount;
    }

    /**
     * The number of '?' parameters the caller binds.
     */
    public int userParamsCount() {
      return userParamsCount;
    }

    public String toString(int noOfTabs) {
      return "\n" + Utils.tabs(noOfTabs) + "user-params-count: " + userParamsCount;
    }
  }

  TYPE type();

  ParamsInfo paramsInfo();

  String sqlString();

  String inputSql();

  List<String> tableNames();

  String firstTableName();

  String toString(int noOfTabs);
}
