package tools.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取.properties配置文件；未设置路径时读取classpath中的system.properties。
 */
public class SystemConfig {

	private static final String DEFAULT_CONFIG = "system.properties";

	private static Properties properties = null;

	public static synchronized void setConfigLocation(String path) {
		properties = new Properties();
		try (InputStream inputStream = new FileInputStream(path)) {
			properties.load(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return 配置项的值；配置项不存在时返回""
	 */
	public static synchronized String getConfigInfomation(String key) {
		if (properties == null) {
			properties = new Properties();
			try (InputStream inputStream = SystemConfig.class.getClassLoader().getResourceAsStream(DEFAULT_CONFIG)) {
				properties.load(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return properties.getProperty(key, "");
	}
}
