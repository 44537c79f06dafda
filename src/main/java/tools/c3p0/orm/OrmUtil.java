/*
 * Loads SQL statements from a mapper XML into a static map keyed by each element's id. It turns
 * #{name} markers into prepared-statement placeholders with an ordered argument list, and maps
 * result-set rows onto beans by case-insensitive field name. setXmlMapperPath must come before
 * analyzeDbXml, which must run before getSqlInfo can find anything. analyzeSql and mapResultToBean
 * do not use the map and share only the field lookup.
 */
package tools.c3p0.orm;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.xml.XmlUtil;

/**
 * 简单的XML Mapper ORM：根元素下的每个子元素（select/insert等）是一条以id标识的SQL，
 * SQL中的#{name}取自Map的key或JavaBean的同名字段。
 */
public class OrmUtil {

	private static final Logger logger = LoggerFactory.getLogger(OrmUtil.class);

	/**
	 * Captures the word inside #{...} and allows spaces around it, e.g. "#{ userId }" yields
	 * group(1) "userId".
	 */
	private static final Pattern PARAM_PATTERN = Pattern.compile("#\\{\\s*(\\w+)\\s*\\}");

	/**
	 * Empty until setXmlMapperPath is called; analyzeDbXml reads whatever path is set at the time
	 * it runs.
	 */
	private static String xmlMapperPath = "";

	/**
	 * key为SQL的id，value为{"text": SQL, "attribute": {元素的属性}}
	 */
	private static Map<String, JSONObject> sqlInfoMap = new HashMap<String, JSONObject>();

	public static void setXmlMapperPath(String path) {
		xmlMapperPath = path;
	}

	/**
	 * 解析Mapper XML文件中的全部SQL
	 */
	public static void analyzeDbXml() {
		XmlUtil xmlUtil = XmlUtil.getXMLInstance(xmlMapperPath);
		Map<String, JSONObject> newSqlInfoMap = new HashMap<String, JSONObject>();
		for (Element element : xmlUtil.getAllSubElements(xmlUtil.getRootElement())) {
			JSONObject sqlInfo = new JSONObject();
			sqlInfo.put("text", element.getTextTrim());
			sqlInfo.put("attribute", new JSONObject(new HashMap<String, Object>(xmlUtil.getAttributeInfo(element))));
			// An element whose id repeats overwrites the earlier one, so the last one wins.
			newSqlInfoMap.put(element.attributeValue("id"), sqlInfo);
		}
		// Builds into a fresh map and replaces the old one at the end, so re-parsing drops ids
		// that are no longer in the file.
		sqlInfoMap = newSqlInfoMap;
		logger.info("{} 中共解析出 {} 条SQL。", xmlMapperPath, sqlInfoMap.size());
	}

	/**
	 * @return id对应的SQL信息；id不存在时返回null
	 */
	public static JSONObject getSqlInfo(String id) {
		return sqlInfoMap.get(id);
	}

	/**
	 * 含#{name}的SQL返回"PreparedStatement"（#{name}替换为?）与按顺序排列的"Parameters"，
	 * 否则返回"Statement"
	 * @param param Map（parameterType为java.util.Map）或parameterType所指类的JavaBean
	 */
	public static Map<String, Object> analyzeSql(String sql, String parameterType, Object param)
			throws ClassNotFoundException, IllegalAccessException {
		Map<String, Object> stmtParamMap = new HashMap<String, Object>();
		Matcher matcher = PARAM_PATTERN.matcher(sql);
		// With no marker the SQL is returned untouched under "Statement", and there is no
		// "Parameters" key.
		if (!matcher.find()) {
			stmtParamMap.put("Statement", sql);
			return stmtParamMap;
		}
		List<Object> paramList = new ArrayList<Object>();
		do {
			String name = matcher.group(1);
			// Values are collected in marker order, repeats included, e.g. "a=#{x} or b=#{x}"
			// gives [x, x]; a missing Map key or bean field adds null.
			if (param instanceof Map) {
				paramList.add(((Map<?, ?>) param).get(name));
			} else {
				// For a param that is not a Map, parameterType must name a loadable class, or
				// ClassNotFoundException propagates.
				Field field = findField(Class.forName(parameterType), name);
				paramList.add(field == null ? null : field.get(param));
			}
		} while (matcher.find());
		// replaceAll resets the matcher and rewrites every marker, e.g. "where id=#{id}" becomes
		// "where id=?".
		stmtParamMap.put("PreparedStatement", matcher.replaceAll("?"));
		stmtParamMap.put("Parameters", paramList);
		return stmtParamMap;
	}

	/**
	 * 结果集的每一行生成一个targetClass对象，每列赋给同名（忽略大小写）字段，并转换为字段类型
	 */
	public static <T> List<T> mapResultToBean(String id, ResultSet resultSet, Class<T> targetClass)
			throws SQLException, InstantiationException, IllegalAccessException {
		List<T> beanList = new ArrayList<T>();
		ResultSetMetaData metaData = resultSet.getMetaData();
		while (resultSet.next()) {
			// newInstance needs a no-argument constructor on targetClass that this code can reach.
			T bean = targetClass.newInstance();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				// getColumnLabel gives the SQL alias when there is one, so "user_name AS userName"
				// fills the field userName.
				Field field = findField(targetClass, metaData.getColumnLabel(i));
				Object value = resultSet.getObject(i);
				// SQL NULL values and columns with no matching field leave the field at its
				// default.
				if (field != null && value != null) {
					// fastjson's TypeUtils converts the JDBC value to the field type, e.g. a Long
					// column into an int field.
					field.set(bean, TypeUtils.cast(value, field.getType(), ParserConfig.getGlobalInstance()));
				}
			}
			beanList.add(bean);
		}
		logger.info("{} 返回 {} 个 {} 对象。", id, beanList.size(), targetClass.getSimpleName());
		return beanList;
	}

	private static Field findField(Class<?> clazz, String name) {
		// Only fields declared on the class itself are searched, not inherited ones, and the first
		// case-insensitive match wins.
		for (Field field : clazz.getDeclaredFields()) {
			if (field.getName().equalsIgnoreCase(name)) {
				// setAccessible lets both callers read and write private fields.
				field.setAccessible(true);
				return field;
			}
		}
		return null;
	}
}
