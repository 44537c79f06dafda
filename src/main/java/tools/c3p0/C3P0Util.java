/*
 * Wraps named database connections behind static calls. init points SystemConfig at a properties
 * file and stores one DatabaseAccessInterface per name in the shared dbMap; the query, update and
 * ORM calls look their target up there by name, so init must run first. The query and update
 * wrappers delegate to that object and turn a SQLException into a printed trace plus null, "" or
 * -1. The ORM methods fetch a SQL entry by id through OrmUtil, bind parameters, and either map
 * rows to beans or run an insert, with their own prepare and update calls letting SQLException
 * reach the caller.
 */
package tools.c3p0;

import com.alibaba.fastjson.JSONObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.c3p0.database.DBConnectionManager;
import tools.c3p0.database.DatabaseAccessFactory;
import tools.c3p0.database.DatabaseAccessInterface;
import tools.c3p0.orm.OrmUtil;
import tools.config.SystemConfig;

/**
 * C3P0连接池管理的JDBC数据库已封装到此类
 */
public class C3P0Util {

	private static final Logger logger = LoggerFactory.getLogger(C3P0Util.class);

	/**
	 * key为数据库名，value为对应的数据库访问对象
	 */
	public static Map<String, DatabaseAccessInterface> dbMap = new HashMap<String, DatabaseAccessInterface>();
	
	
	/**
	 * 初始化C3P0数据库连接池配置文件，并为每个数据库名开辟连接池
	 * @param propertiesPath
	 * @param dbNameGroup
	 */
	public static void init(String propertiesPath, String ... dbNameGroup){
		//赋值配置文件路径
		SystemConfig.setConfigLocation(propertiesPath);
		//开辟对应数量的连接池
		int length = dbNameGroup.length;
		// With no names the config path is still set but no access object is created; the logged
		// count includes repeated names, which collapse into one map entry.
		if(length>0){
			for(String dbInfo : dbNameGroup){
				
				dbMap.put(dbInfo, DatabaseAccessFactory.getDataAccessInstance(dbInfo));
			}
			logger.info(length+"个数据库连接池初始化成功。");
		}else{
			logger.error("您输入的dbNameGroup数组的长度<=0。");
		}
	}
	
	/**
	 * dbInfo：配置文件中已经规定好的合法可访问数据库名<br>
	 * 执行查询语句并返回结果集<br>
	 * 该方法没有用PreparedStatement，可能会有SQL注入
	 */
	public static ResultSet executeQueryStmt(String dbInfo, String querySql){
		try {
			// A name not given to init gets null from dbMap, so the call throws
			// NullPointerException, which this catch does not handle; the same holds for every
			// lookup below.
			return dbMap.get(dbInfo).executeQueryStmt(querySql);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * dbInfo：配置文件中已经规定好的合法可访问数据库名<br>
	 * 执行查询语句并返回指定字段的值<br>
	 * 该方法没有用PreparedStatement，可能会有SQL注入
	 */
	public static String executeQueryStmt(String dbInfo, String querySql, String fieldName){
		DatabaseAccessInterface dai = dbMap.get(dbInfo);
		String resutlStr = "";
		try {
			// The returned result set is not used: getSpecificVal gets only the field name and is
			// read after the query on the same access object, so the two calls must stay in this
			// order.
			dai.executeQueryStmt(querySql);
			resutlStr = dai.getSpecificVal(fieldName);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return resutlStr;
	}
	
	/**
	 * dbInfo：配置文件中已经规定好的合法可访问数据库名<br>
	 * 执行查询语句并返回指定各字段的值<br>
	 * 该方法没有用PreparedStatement，可能会有SQL注入
	 */
	public static Map<String, String> executeQueryStmt(String dbInfo, String querySql, String ... fieldGroup){
		// A call with exactly one field name resolves to the single-String overload, since Java
		// prefers a fixed-arity match; two or more names land here and yield a map, or null on
		// SQLException.
		DatabaseAccessInterface dai = dbMap.get(dbInfo);
		try {
			dai.executeQueryStmt(querySql);
			return dai.getSpecificVal(fieldGroup);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 创建PreparedStatement
	 */
	public static PreparedStatement createPreparedStmt(String dbInfo, String preparedSql){
		try {
			return dbMap.get(dbInfo).createPreparedStmt(preparedSql);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 用PreparedStatement执行查询并返回结果集
	 */
	public static ResultSet executeQueryPreparedStmt(String dbInfo, PreparedStatement preparedStatement, Object ... parameters){
		try {
			return dbMap.get(dbInfo).executeQueryPreparedStmt(preparedStatement, parameters);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 用PreparedStatement执行查询并返回指定字段的值
	 */
	public static String executeQueryPreparedStmt(String dbInfo, PreparedStatement preparedStatement, String fieldName, Object ... parameters){
		// Same two steps as the single-field query: execute, then read fieldName; "" is returned
		// when a SQLException is caught.
		DatabaseAccessInterface dai = dbMap.get(dbInfo);
		String resutlStr = "";
		try {
			dai.executeQueryPreparedStmt(preparedStatement, parameters);
			resutlStr = dai.getSpecificVal(fieldName);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return resutlStr;
	}
	
	/**
	 * 用PreparedStatement执行查询并返回指定各字段的值
	 */
	public static Map<String, String> executeQueryPreparedStmt(String dbInfo, PreparedStatement preparedStatement, String[]fieldGroup, Object ... parameters){
		// Taking fieldGroup as a String[] ahead of the Object varargs keeps field names apart from
		// bind parameters.
		DatabaseAccessInterface dai = dbMap.get(dbInfo);
		try {
			dai.executeQueryPreparedStmt(preparedStatement, parameters);
			return dai.getSpecificVal(fieldGroup);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * dbInfo：配置文件中已经规定好的合法可访问数据库名<br>
	 * 执行更新语句并返回受影响的行数<br>
	 * 该方法没有用PreparedStatement，可能会有SQL注入
	 */
	public static int executeUpdateStmt(String dbInfo, String updateSql){
		try {
			return dbMap.get(dbInfo).executeUpdateStmt(updateSql);
		} catch (SQLException e) {
			e.printStackTrace();
			// A failure returns -1, apart from an update that touched no rows.
			return -1;
		}
	}
	
	/**
	 * 用PreparedStatement执行更新语句并返回受影响的行数
	 */
	public static int executeUpdatePreparedStmt(String dbInfo, PreparedStatement preparedStatement, Object ... parameters){
		try {
			return dbMap.get(dbInfo).executeUpdatePreparedStmt(preparedStatement, parameters);
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * 打印结果集
	 */
	public static void printResultSet(String dbInfo){
		try {
			dbMap.get(dbInfo).printRS();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 关闭指定名的数据库连接池
	 * @param dbInfo
	 */
	public static void releaseOnePool(String dbInfo){
		// Only the pool is released; dbMap still holds the access object for dbInfo.
		DBConnectionManager.release(dbInfo);
	}
	
	/**
	 * 关闭所有数据库连接池
	 */
	public static void releaseAllPools(){
		DBConnectionManager.release();
	}
	
	/**
	 * 设置xml配置文件路径
	 * @param mapperXmlPath
	 */
	public static void setXmlConfig(String mapperXmlPath){
		
		OrmUtil.setXmlMapperPath(mapperXmlPath);
	}
	/**
	 * <p>功能说明：</p>
	 * 用于执行select类型sql <br>
	 * Map与JavaBean绑定
	 * @param dbInfo
	 * @param id
	 * @param paramMap
	 * @param targetClass
	 * @return
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static <T> List<T> executeSelectByMap(
			String dbInfo, String id, Map<String, Object> paramMap, Class<T> targetClass) 
					throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException {
		
		OrmUtil.analyzeDbXml();
		// The entry for id comes back as JSON: "text" holds the SQL and the nested "attribute"
		// object supplies parameterType.
		JSONObject sqlJSONObject = OrmUtil.getSqlInfo(id);
		if(sqlJSONObject==null || sqlJSONObject.isEmpty()){
			logger.warn("sqlJSONObject is null.");
			return null;
		}
		
		String sql = sqlJSONObject.getString("text");
		String parameterType = sqlJSONObject.getJSONObject("attribute").getString("parameterType");
		
		// analyzeSql yields either a "PreparedStatement" SQL string with its "Parameters" list or
		// a plain "Statement" string; the branches below test the keys in that order.
		Map<String, Object> stmtParamMap = OrmUtil.analyzeSql(sql, parameterType, paramMap);
		
		ResultSet resultSet = null;
		if(stmtParamMap.containsKey("PreparedStatement")){
			
			// createPreparedStmt is called on the access object directly, so its SQLException
			// propagates to the caller, whereas the query wrapper below swallows one and returns
			// null.
			PreparedStatement preparedStatement = dbMap.get(dbInfo).createPreparedStmt(stmtParamMap.get("PreparedStatement").toString());
			
			@SuppressWarnings("unchecked")
			List<Object> paramList = (List<Object>)stmtParamMap.get("Parameters");
			Object[] paramArray = paramList.toArray();
			// Passing the Object[] as the only trailing argument binds it as the whole varargs
			// array, which selects the ResultSet overload; the field-name overloads need a fourth
			// argument.
			resultSet = executeQueryPreparedStmt(dbInfo, preparedStatement, paramArray);
			
		} else if(stmtParamMap.containsKey("Statement")){
			
			resultSet = executeQueryStmt(dbInfo, stmtParamMap.get("Statement").toString());
			
		}
		
		// A null result set comes from a swallowed SQLException or from analyzeSql giving neither
		// key; both end in a logged warning and a null list, not an empty one.
		if(resultSet!=null) {
			return OrmUtil.mapResultToBean(id, resultSet, targetClass);
		} else {
			logger.warn("resultSet is null.");
			return null;
		}
		
	}
	
	/**
	 * <p>功能说明：</p>
	 * 由JavaBean向表中插入数据
	 * @param dbInfo
	 * @param id
	 * @param paramObject
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static <T> void executeInsertByJavaBean(String dbInfo, String id, T paramObject) 
					throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException {
		
		OrmUtil.analyzeDbXml();
    	JSONObject sqlJSONObject = OrmUtil.getSqlInfo(id);
    	// Unlike the select, a missing entry returns silently with no log line.
    	if(sqlJSONObject==null || sqlJSONObject.isEmpty())
    		return;
    	
    	String sql = sqlJSONObject.getString("text");
    	String parameterType = sqlJSONObject.getJSONObject("attribute").getString("parameterType");
    	
    	Map<String, Object> stmtParamMap = OrmUtil.analyzeSql(sql, parameterType, paramObject);
    	
    	// Stays 0 when analyzeSql gives neither key; a failing update throws its SQLException.
    	int affectedRow = 0;
    	if(stmtParamMap.containsKey("PreparedStatement")){
    		
    		// Preparing also goes straight to the access object, so a SQLException from it reaches
    		// the caller as well.
    		PreparedStatement preparedStatement = dbMap.get(dbInfo).createPreparedStmt(stmtParamMap.get("PreparedStatement").toString());
    		
    		@SuppressWarnings("unchecked")
			List<Object> paramList = (List<Object>)stmtParamMap.get("Parameters");
			Object[] paramArray = paramList.toArray();
			affectedRow = dbMap.get(dbInfo).executeUpdatePreparedStmt(preparedStatement, paramArray);
			
    	} else if(stmtParamMap.containsKey("Statement")){

    		affectedRow = dbMap.get(dbInfo).executeUpdateStmt(stmtParamMap.get("Statement").toString());

    	}
    	
    	// The count is only logged; the method returns nothing.
    	logger.info("{} 行被更新。", affectedRow);
		
	}
	
}
