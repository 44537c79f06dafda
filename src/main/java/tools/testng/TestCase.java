/*
 * Lombok @Data record of one test case, with an int version; every field except version and
 * protocolType is a String.
 */
package tools.testng;

import lombok.Data;

/**
 * 一条测试用例记录（按psm与项目分版本），由TestngListener填写并入库
 */
@Data
public class TestCase {
    private String psmKey;
    private String projectName;
    private String testClass;
    private String testMethod;
    private int version;
    private String testDesc;
    private ProtocolTypeEnum protocolType;
    private String interName;
}
