/*
 * Builds a SqlSessionFactory from mybatis-config.xml on the classpath on every call, then returns
 * a mapper from a newly opened session.
 */
package tools.service;

import java.io.IOException;
import java.io.InputStream;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * 按mybatis-config.xml中的environment创建SqlSession并返回Mapper
 */
public class MybatisService {

    public <T> T initSqlSessionMapper(Class<T> mapperClass, boolean autoCommit, String environmentId) throws IOException {
        try (InputStream inputStream = Resources.getResourceAsStream("mybatis-config.xml")) {
            // environmentId picks which environment element of the config supplies the data
            // source.
            SqlSessionFactory sqlSessionFactory = new SqlSessionFactoryBuilder().build(inputStream, environmentId);
            return sqlSessionFactory.openSession(autoCommit).getMapper(mapperClass);
        }
    }
}
