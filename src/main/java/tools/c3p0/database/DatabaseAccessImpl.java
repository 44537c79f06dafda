/*
 * Wraps one pooled connection, checked out when the object is built, and runs plain and prepared
 * SQL on it. The statement methods keep the latest Statement and ResultSet in fields. printRS and
 * both getSpecificVal methods therefore read whatever the last query returned, and must be called
 * after one. createPreparedStmt stores its SQL so that the prepared-statement runners can log it
 * with the parameters filled in by analyzeMatch.
 */
package tools.c3p0.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.testng.Reporter;

/*
 * 基础DB操作
 */
public class DatabaseAccessImpl implements DatabaseAccessInterface {

	private static Logger log = Logger.getLogger(DatabaseAccessFactory.class);
	/**
	 * This is null when checkout failed, and every statement method then throws
	 * NullPointerException. DatabaseAccessFactory closes it when it replaces this instance.
	 */
	Connection con;
	private Statement stmt = null;
	private ResultSet rs = null;
	/**
	 * Holds the SQL of the latest createPreparedStmt call and is used only to build log text.
	 */
	private String preSql = "";

	public DatabaseAccessImpl(String dbInfo) {
		log.trace("DatabaseAccessImpl Constructor was called.");
		con = DBConnectionManager.getConnection(dbInfo);
	}

	@Override
	public ResultSet executeQueryStmt(String sql) throws SQLException {
		log.trace(String.format("exec query: %s", sql));

		try {
			stmt = con.createStatement();
			// The result set is kept in rs as well as returned, so the read helpers below work on
			// it, and the next query replaces it.
			rs = stmt.executeQuery(sql);
			log.trace(sql + "\n查询语句执行成功。");

		} catch (SQLException e) {
			log.error(sql + "\n语句执行失败。");
			e.printStackTrace();
			throw e;
		}
		return rs;
	}

	@Override
	public int executeUpdateStmt(String sql) throws SQLException {
		log.trace("exec stmt...");
		// A failure is logged and thrown.
		int affectedRow = 0;
		try {
			stmt = con.createStatement();
			affectedRow = stmt.executeUpdate(sql);
			log.trace(sql + "\n语句执行成功，" + affectedRow + "行数据变动。");
		} catch (SQLException e) {
			log.error(sql + "\n语句执行失败。");
			e.printStackTrace();
			throw e;
		}
		return affectedRow;
	}

	@Override
	public void printRS() throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int colCount = rsmd.getColumnCount();
		String colType = "";
		String colName = "";
		int totalRecordNum = 0;

		for (int i = 1; i <= colCount; i++) {
			colName = rsmd.getColumnName(i);
			colType = rsmd.getColumnTypeName(i);
			System.out.print(colName + "(" + colType + ")  ");
		}

		// Reading moves the shared cursor to the end, so a later getSpecificVal on the same result
		// set sees no rows.
		while (rs.next()) {
			Reporter.log("\n");
			totalRecordNum++;
			for (int i = 1; i <= colCount; i++) {
				colName = rsmd.getColumnName(i);
				System.out
						.print((rs.getObject(colName) == null ? "" : rs
								.getObject(colName)).toString() + "  ");
			}

		}

		Reporter.log("\n");
		Reporter.log("本次结果集共有：" + totalRecordNum + "行，" + colCount + "列。",
				true);
	}

	@Override
	public String getSpecificVal(String fieldName) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int colCount = rsmd.getColumnCount();
		String value = "";
		int totalRecordNum = 0;
		// Returned value
		while (rs.next()) {
			Reporter.log("\n");
			totalRecordNum++;
			if (fieldName != null && !"".contentEquals(fieldName)) {
				value = rs.getObject(fieldName) == null ? "" : rs.getObject(
						fieldName).toString();
				Reporter.log("你搜索的字段：" + fieldName + " = " + value, true);
			}
		}

		Reporter.log("本次结果集共有：" + totalRecordNum + "行，" + colCount + "列。",
				true);
		Reporter.log("Return给主程序的 " + fieldName + " 字段值为："
				+ value, true);
		return value;
	}

	@Override
	public Map<String, String> getSpecificVal(String[] fieldGroup)
			throws SQLException {

		ResultSetMetaData rsmd = rs.getMetaData();
		Map<String, String> map = new HashMap<String, String>();
		int colCount = rsmd.getColumnCount();
		String value = "";
		int totalRecordNum = 0;
		// Returned value
		while (rs.next()) {
			Reporter.log("\n");
			totalRecordNum++;

			// The map keeps the last row's values. A null or empty name is still put, paired with
			// the value left from the previous name, or with an empty string.
			for (int i = 0; i < fieldGroup.length; i++) {
				if (fieldGroup[i] != null && !"".contentEquals(fieldGroup[i])) {
					value = rs.getObject(fieldGroup[i]) == null ? "" : rs
							.getObject(fieldGroup[i]).toString();

					Reporter.log("你搜索的字段：" + fieldGroup[i] + " = " + value,
							true);
				}

				map.put(fieldGroup[i], value);

				Reporter.log("Return给主程序的 " + fieldGroup[i] + " 字段值为：" + value,
						true);
			}
		}

		Reporter.log("本次结果集共有：" + totalRecordNum + "行，" + colCount + "列。",
				true);
		return map;

	}

	@Override
	public PreparedStatement createPreparedStmt(String sql) throws SQLException {
		preSql = sql;
		return con.prepareStatement(sql);
		
	}

	@Override
	public ResultSet executeQueryPreparedStmt(PreparedStatement preStmt,
			Object[] parameters) throws SQLException {
		// Parameters bind in array order to the 1-based placeholders, so parameters[0] fills the
		// first ?.
		int length = parameters.length;
		try {
			for (int i = 0; i < length; i++) {
				preStmt.setObject(i + 1, parameters[i]);
			}
			rs = preStmt.executeQuery();
			// The logged SQL comes from preSql, the text of the latest createPreparedStmt call.
			Reporter.log("\nPreparedStmt查询语句: "
					+ analyzeMatch(preSql, parameters) + "\n执行成功。", true);
		} catch (SQLException e) {
			Reporter.log("\nPreparedStmt查询语句：" + analyzeMatch(preSql, parameters)
					+ "\n执行失败。", true);
			e.printStackTrace();
			throw e;
		}
		return rs;
	}

	@Override
	public int executeUpdatePreparedStmt(PreparedStatement preStmt,
			Object[] parameters) throws SQLException {
		int length = parameters.length;
		int affectedRow = 0;
		try {
			for (int i = 0; i < length; i++) {
				preStmt.setObject(i + 1, parameters[i]);
			}
			affectedRow = preStmt.executeUpdate();

			Reporter.log("\nPreparedStmt的update语句: "
					+ analyzeMatch(preSql, parameters) + "执行成功，" + affectedRow
					+ "行数据变动。", true);
			return affectedRow;
		} catch (SQLException e) {
			Reporter.log("\nPreparedStmt的update语句: "
					+ analyzeMatch(preSql, parameters) + "执行失败。", true);
			e.printStackTrace();
			throw e;
		}

	}

	public String analyzeMatch(String preSql, Object[] paramGroup) {
		int sqlQueryMarkCount = 0;
		String[] sqlGroup = null;
		StringBuilder finalStringBuilder = new StringBuilder();
		// Rebuilds readable SQL by splitting on ? and placing the parameters between the pieces.
		// For 'a=? and b=?' split drops the trailing empty piece, leaving two pieces and two
		// marks, so {1, "x"} gives 'a=1 and b=x'. For 'a=? and b=1' there are two pieces but one
		// mark, so the last piece is appended after the loop.
		if (preSql.contains("?")) {
			// A leading ? leaves no pieces, so the result is always empty.
			if (preSql.startsWith("?")) {
				System.out.println("PreparedStmt的SQL语句以?号开始，不正确，请重新写SQL。");

			} else if (preSql.endsWith("?")) {
				sqlGroup = preSql.split("\\?");
				sqlQueryMarkCount = sqlGroup.length;

			} else {
				sqlGroup = preSql.split("\\?");
				sqlQueryMarkCount = sqlGroup.length - 1;
			}

			log.info("SQL中一共含有 " + sqlQueryMarkCount + " 个?号。");

			// A count mismatch only prints a message, and an empty string is returned.
			if (sqlQueryMarkCount == paramGroup.length) {
				for (int i = 0; i < sqlQueryMarkCount; i++) {
					finalStringBuilder.append(sqlGroup[i]
							+ (paramGroup[i] == null ? "NULL" : paramGroup[i]
									.toString()));
				}

				if (sqlGroup != null && sqlQueryMarkCount < sqlGroup.length) {
					finalStringBuilder.append(sqlGroup[sqlQueryMarkCount]);
				}
			} else {
				System.out.println("?号个数与传入参数数组的长度不相等，请重新设置。");

			}
		} else {
			System.out.println("您的preparedStmt SQL不包含?,请重新设置。");
		}

		return finalStringBuilder.toString();
	}

	@Override
	public ResultSet getRSForLucene(String sql) throws SQLException {

		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			return rs;
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
