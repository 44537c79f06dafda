/*
 * Mutable record of one test run. Lombok's @Data gives it getters, setters, equals, hashCode and
 * toString. Every field except protocolType is a String, including the times and the duration.
 */
package tools.testng;

import lombok.Data;

/**
 * 一条测试执行记录（统计表），由TestngListener填写并入库
 */
@Data
public class Statistic {
    private String uniqueTag;
    private String projectName;
    private String suiteName;
    private String xmlTestName;
    private String className;
    private String testName;
    private String assertion;
    private String testAnnoInfo;
    private String testParameters;
    private String expect;
    private String errorMsg;
    private String stackTrace;
    private String interName;
    private String methodName;
    private String interPath;
    private ProtocolTypeEnum protocolType;
    private String methodParameters;
    private String testResult;
    private String duration;
    private String startTime;
    private String finishTime;
}
