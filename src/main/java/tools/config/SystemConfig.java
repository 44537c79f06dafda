/*
 * Holds one static Properties set behind synchronized methods. setConfigLocation loads a file on
 * top of the classpath defaults. getConfigInfomation falls back to the defaults alone when no file
 * has been set, and returns an empty string for unknown keys.
 */
package tools.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取.properties配置文件；文件中没有的配置项取classpath中的默认配置system.properties。
 */
public class SystemConfig {

	private static final String DEFAULT_CONFIG = "system.properties";

	private static Properties properties = null;

	public static synchronized void setConfigLocation(String path) {
		// Passing the defaults to the constructor makes getProperty look in them for keys the file
		// lacks.
		Properties fileProperties = new Properties(loadDefaults());
		try (InputStream inputStream = new FileInputStream(path)) {
			fileProperties.load(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		properties = fileProperties;
	}

	/**
	 * @return 配置项的值；配置项不存在时返回""
	 */
	public static synchronized String getConfigInfomation(String key) {
		if (properties == null) {
			properties = loadDefaults();
		}
		return properties.getProperty(key, "");
	}

	private static Properties loadDefaults() {
		Properties defaults = new Properties();
		try (InputStream inputStream = SystemConfig.class.getClassLoader().getResourceAsStream(DEFAULT_CONFIG)) {
			defaults.load(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return defaults;
	}
}
