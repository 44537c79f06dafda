/*
 * Declares the basic JDBC operations: running plain or prepared SQL, reading results and single
 * field values. Every method passes SQLException up to the caller.
 */
package tools.c3p0.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/*
 * 基础DB操作接口
 */
public interface DatabaseAccessInterface {

	ResultSet executeQueryStmt(String sql) throws SQLException;

	int executeUpdateStmt(String sql) throws SQLException;

	void printRS() throws SQLException;

	String getSpecificVal(String fieldName) throws SQLException;

	/**
	 * Overload taking several field names and returning one value per name.
	 */
	Map<String, String> getSpecificVal(String[] fieldGroup) throws SQLException;

	PreparedStatement createPreparedStmt(String sql) throws SQLException;

	ResultSet executeQueryPreparedStmt(PreparedStatement preStmt, Object[] parameters) throws SQLException;

	int executeUpdatePreparedStmt(PreparedStatement preStmt, Object[] parameters) throws SQLException;

	ResultSet getRSForLucene(String sql) throws SQLException;
}
