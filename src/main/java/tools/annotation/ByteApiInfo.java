/*
 * Runtime method annotation naming the interface and method a test exercises, with an optional
 * path and a protocol that defaults to HTTP.
 */
package tools.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import tools.testng.ProtocolTypeEnum;

/**
 * 标注测试方法所测的接口，TestngListener在运行时读取。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ByteApiInfo {
    String interName();

    String methodName();

    /**
     * Empty by default, for tests with no path.
     */
    String interPath() default "";

    ProtocolTypeEnum protocolType() default ProtocolTypeEnum.HTTP;
}
