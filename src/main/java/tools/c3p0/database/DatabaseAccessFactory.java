package tools.c3p0.database;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.testng.Reporter;

/*
 * 提供Instance接口给调用
 */
public class DatabaseAccessFactory {
	private static Logger log = Logger.getLogger(DatabaseAccessFactory.class);
	private static DatabaseAccessInterface dai = null;
	private static Map<String, DatabaseAccessImpl> daiMap = new ConcurrentHashMap<String, DatabaseAccessImpl>();
	
	public static DatabaseAccessInterface getDataAccessInstance(String dbInfo) {
		log.trace(String.format("Get DBInfo %s", dbInfo));
		// Every call builds a new instance and checks out a new connection, after the connection
		// of the instance it replaces for this dbInfo went back to the pool. dai keeps only the
		// latest one.
		DatabaseAccessImpl replaced = daiMap.remove(dbInfo);
		if (replaced != null && replaced.con != null) {
			try {
				replaced.con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		dai = new DatabaseAccessImpl(dbInfo);
		daiMap.put(dbInfo, (DatabaseAccessImpl) dai);
		Reporter.log("new DatabaseAccessImpl(" + dbInfo + ") has been called.", true);
		return dai;
	}
	
}
