package tools.c3p0.database;

import org.apache.log4j.Logger;
import org.testng.Reporter;

/*
 * 提供Instance接口给调用
 */
public class DatabaseAccessFactory {
	private static Logger log = Logger.getLogger(DatabaseAccessFactory.class);
	private static DatabaseAccessInterface dai = null;
	
	public static DatabaseAccessInterface getDataAccessInstance(String dbInfo) {
		log.trace(String.format("Get DBInfo %s", dbInfo));
		// Every call builds a new instance and checks out a new connection. dai keeps only the
		// latest one.
		dai = new DatabaseAccessImpl(dbInfo);
		Reporter.log("new DatabaseAccessImpl(" + dbInfo + ") has been called.", true);
		return dai;
	}
	
}
