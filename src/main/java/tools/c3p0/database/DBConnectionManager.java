/*
 * Builds and caches c3p0 connection pools, keyed by the name of a configuration item, and hands
 * out connections from them. getConnection creates a pool on first use through init. init reads
 * four comma-separated values through getDBDetails, adds optional pool settings, and the result is
 * kept in a shared concurrent map. The release methods close pools and drop them from the map, so
 * a later getConnection for the same key builds a new pool.
 */
package tools.c3p0.database;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.testng.Reporter;

import tools.config.SystemConfig;

public class DBConnectionManager {
	private static Logger log = Logger.getLogger(DatabaseAccessImpl.class);
	/**
	 * Holds one pool per configuration key, and computeIfAbsent in getConnection keeps concurrent
	 * first calls from building two pools for one key.
	 */
	private static Map<String, ComboPooledDataSource> poolMap = new ConcurrentHashMap<String, ComboPooledDataSource>();
	
	/*
	 * 读取配置文件获取相关配置信息
	 */
	public static List<String> getDBDetails(String dbInfo) {
		List<String> list = new ArrayList<String>();
		int tempLength = 0;

		String str = SystemConfig.getConfigInfomation(dbInfo);
		// The setting holds the password, so neither it nor that item is logged.
		Reporter.log(dbInfo + " has been read.", true);
		// Each item is trimmed and loses its first and last characters, so a quoted item such as
		// "root" gives root. An item shorter than two characters makes substring throw
		// StringIndexOutOfBoundsException.
		String[] tempGroup = str.split(",");
		for (int i = 0; i < tempGroup.length; i++) {
			tempLength = tempGroup[i].trim().length();
			// Index 3 is the password, so it is masked in the report while its real value still
			// goes into the list.
			Reporter.log(i == 3 ? "******" : tempGroup[i].trim().substring(1, tempLength - 1)
					.trim(), true);
			list.add(tempGroup[i].trim().substring(1, tempLength - 1).trim());
		}
		return list;
	}
	
	/**
	 * 设置数据库的链接信息
	 */
	public static ComboPooledDataSource init(String dbInfo) {
		ComboPooledDataSource cpds = null;
		List<String> list = DBConnectionManager.getDBDetails(dbInfo);
		// Execute <DBConnectionManager.init>
		log.debug(">>>>>>>>>>>>>>>>>>>>> <DBConnectionManager.init> Begin");
		// The first four items are read in order as driver, URL, user and password, and fewer than
		// four items throw IndexOutOfBoundsException.
		String DRIVER_NAME = list.get(0).trim();
		Reporter.log("DRIVER_NAME=" + DRIVER_NAME, true);
		String DATABASE_URL = list.get(1).trim();
		Reporter.log("DATABASE_URL=" + DATABASE_URL, true);
		String DATABASE_USER = list.get(2).trim();
		Reporter.log("DATABASE_USER=" + DATABASE_USER, true);
		String DATABASE_PASSWORD = list.get(3).trim();
		Reporter.log("DATABASE_PASSWORD=******", true);

		// These defaults stay in force when a setting below fails to parse, because the failed
		// parseInt leaves the variable unassigned and the exception is only printed.
		int Min_PoolSize = 2;
		int Max_PoolSize = 10;
		int Acquire_Increment = 1;
		int Initial_PoolSize = 2;
		int Idle_Test_Period = 3000;
		String Validate = SystemConfig.getConfigInfomation("Validate");
		if (Validate.equals("")) {// 没有配置，则默认false
			Validate = "false";
		}
		try {
			Min_PoolSize = Integer.parseInt(SystemConfig
					.getConfigInfomation("Min_PoolSize"));
			Reporter.log("test: "
					+ SystemConfig.getConfigInfomation("Min_PoolSize"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Acquire_Increment = Integer.parseInt(SystemConfig
					.getConfigInfomation("Acquire_Increment"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Max_PoolSize = Integer.parseInt(SystemConfig
					.getConfigInfomation("Max_PoolSize"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Initial_PoolSize = Integer.parseInt(SystemConfig
					.getConfigInfomation("Initial_PoolSize"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Idle_Test_Period = Integer.parseInt(SystemConfig
					.getConfigInfomation("Idle_Test_Period"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// If a setter throws, the exception is printed and the partly configured pool is still
		// returned. The result is null only when the constructor itself failed.
		try {
			cpds = new ComboPooledDataSource();
			cpds.setDriverClass(DRIVER_NAME);
			cpds.setJdbcUrl(DATABASE_URL);
			cpds.setUser(DATABASE_USER);
			cpds.setPassword(DATABASE_PASSWORD);
			cpds.setInitialPoolSize(Initial_PoolSize);
			cpds.setMinPoolSize(Min_PoolSize);
			cpds.setMaxPoolSize(Max_PoolSize);
			cpds.setAcquireIncrement(Acquire_Increment);
			cpds.setIdleConnectionTestPeriod(Idle_Test_Period);
			// Any Validate value other than true, ignoring case, turns testing on checkout off.
			cpds.setTestConnectionOnCheckout(Boolean.parseBoolean(Validate));
			cpds.setAcquireRetryAttempts(3);
			cpds.setAcquireRetryDelay(10);
			cpds.setIdentityToken(dbInfo);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		log.debug(">>>>>>>>>>>>>>>>>>>>> <DBConnectionManager.init> End");
		return cpds;
	}
	
	
	public static Connection getConnection(String dbInfo) {
		Connection connection = null;
		try {
			// The containsKey check keeps the "initiated" report to calls that found no pool,
			// while computeIfAbsent runs init at most once per key.
			if (!poolMap.containsKey(dbInfo)) {
				poolMap.computeIfAbsent(dbInfo, DBConnectionManager::init);
				Reporter.log(dbInfo + "  has been initiated.", true);
			}

			// A SQLException from checkout is printed and null is returned, so callers must handle
			// a null connection.
			connection = poolMap.get(dbInfo).getConnection();
			Reporter.log(dbInfo + "  has got a new Connection.", true);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return connection;
	}
	
	/**
	 * Returns the live shared map rather than a copy, so callers see the cached pools and can
	 * change them.
	 */
	public static Map<String, ComboPooledDataSource> getPoolMap() {
		return poolMap;
	}
	
	
	public static void release() {// 关闭当前所有Pool进来的连接
		
		int mapSize = poolMap.size();
		Reporter.log("poolMap.Size()=" + mapSize, true);
		Set<String> mapKeySet = null;
		String currDbInfo = "";
		ComboPooledDataSource cpds = null;
		try {
			if (mapSize > 0) {
				// The ConcurrentHashMap key iterator tolerates removal during iteration, so each
				// pool is closed and removed in one pass.
				mapKeySet = poolMap.keySet();
				Iterator<String> iterator = mapKeySet.iterator();
				while (iterator.hasNext()) {// 循环遍历Pool关闭其内部的连接
					currDbInfo = iterator.next();
					cpds = poolMap.get(currDbInfo);
					if (cpds != null) {
						cpds.close();
					}
					poolMap.remove(currDbInfo);
				}
				
				Reporter.log("All DB Connections of All Connection Pools have been closed.",true);

				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public static void release(String dbInfo) {// 关闭某一个Pool连接池的全部连接

		int mapSize = poolMap.size();
		Reporter.log("poolMap.Size()=" + mapSize, true);
		ComboPooledDataSource cpds = null;
		try {
			// An unknown key does nothing. Otherwise the pool is closed before removal, so its
			// connections are released.
			if (mapSize > 0 && poolMap.containsKey(dbInfo)) {
				cpds = poolMap.get(dbInfo);
				if (cpds != null) {
					cpds.close();
				}
				poolMap.remove(dbInfo);
				Reporter.log("All Connections of " + dbInfo + " DB's Connection Pool have been closed.",true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
}
