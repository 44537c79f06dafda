/*
 * Intercepts service methods that carry LogStartTime with both Before and Around advice. The
 * Before advice stores the current time in a per-thread slot and then runs the ASM rewrite of
 * UserService. The Around advice prints the arguments, proceeds, and prints the result and the
 * method's name. Code inside the advised method reads the stored time through getStartTime, and
 * clearStartTime empties the slot for that thread.
 */
package com.lanritor.aspect;

import com.lanritor.asm.ASMTest;

import java.io.IOException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * 逻辑结构：
 * @Aspect 切面
 * |---@Pointcut 切点定义（表明需要拦截哪些地方的方法）
 * |---@Before/@Around 切面拦截时要处理什么逻辑（哪些地方需要增强）
 */
@Aspect
public class MethodStartAspect {
    //使用线程变量保存方法开始时间
    private static ThreadLocal<Long> startTime = new ThreadLocal<Long>();

    /**
     * Matches the execution of any method in com.lanritor.service or its subpackages that carries
     * LogStartTime, and binds that annotation to the parameter so advice can read its value.
     */
    @Pointcut("execution(* com.lanritor.service..*(..)) && @annotation(logStartTime)")
    private void logStartTimePointcut(LogStartTime logStartTime) {
    }

    @Before("logStartTimePointcut(logStartTime)")
    public void setStartTimeInThreadLocal(LogStartTime logStartTime) {
        System.out.println("进入----切点的Before切面操作");
        System.out.println("logStartTime.value()=" + logStartTime.value());
        // Each thread holds its own value, so concurrent calls don't overwrite each other's start
        // times; the value stays set until clearStartTime runs.
        startTime.set(System.currentTimeMillis());
        System.out.println("saved method start time in threadLocal");
        System.out.println("*****Before切面操作，增加字节码修改操作。*****");
        ASMTest asmTest = new ASMTest();
        try {
            // An IOException is only printed, so the advised method still runs when the rewrite
            // fails.
            asmTest.testASM();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("*****Before切面操作，字节码修改操作完成。*****");
        System.out.println("完成----切点的Before切面操作");
    }

    /**
     * 切点：使用@LogStartTime注解标注的方法。
     */
    @Around("logStartTimePointcut(logStartTime)")
    public Object printArgumentsAndResult(ProceedingJoinPoint pjp, LogStartTime logStartTime) throws Throwable {
        System.out.println("进入----切点的Around切面操作");
        Object output = null;

        //获取输入方法参数
        Object[] objs = pjp.getArgs();
        for (Object obj : objs) {
            System.out.println("Point Cut method's input obj=" + obj);
        }

        try {
            //执行point cut方法
            output = pjp.proceed(objs);
            System.out.println("Point Cut method's output object=" + output);
        } catch (Throwable throwable) {
            // The method's own exception reaches its caller.
            throwable.printStackTrace();
            throw throwable;
        }

        /**此处可以查看出切面处理的方法信息*/
        MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        // For fetchUserById this builds its declaring type, com.lanritor.service.UserService,
        // followed by the method name.
        String methodName = methodSignature.getDeclaringTypeName() + "类的"
                + methodSignature.getName() + "方法";
        System.out.println("methodName=" + methodName);

        System.out.println("完成----切点的Around切面操作");
        return output;
    }

    public static Long getStartTime() {
        return startTime.get();
    }

    public static void clearStartTime() {
        // Sets the slot to null rather than removing it; getStartTime returns null afterwards on
        // this thread.
        startTime.set(null);
    }
}
