/*
 * Method marker kept at run time so MethodStartAspect's pointcut can bind it; value is optional
 * text, empty by default.
 */
package com.lanritor.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用途：显式开启该切面，这样使用该注解的地方就会被切面拦截。
 * 增加自定义属性，此处增加属性value
 */
@Target({ElementType.METHOD/*方法声明方式*/})
@Retention(RetentionPolicy.RUNTIME/*注解作用域*/)
public @interface LogStartTime {
    String value() default "";
}
