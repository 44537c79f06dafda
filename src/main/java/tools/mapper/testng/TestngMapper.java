/*
 * Declares MyBatis mapper operations in three groups: test execution statistics looked up by UID
 * or unique tag, test case records versioned per psmKey and projectName, and records of interfaces
 * not covered by tests for a PSM key.
 */
package tools.mapper.testng;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tools.testng.Statistic;
import tools.testng.TestCase;

public interface TestngMapper {
    /**
     * 新增测试执行记录
     * @param statistic
     */
    void addTestExecutionRecord(Statistic statistic);

    /**
     * 查询测试基础信息
     * @param uid
     * @return Statistic
     */
    Statistic selectBasicInfoByUID(Integer uid);

    /**
     * 根据UID查询统计信息。
     * @param uid
     * @return Statistic
     */
    Statistic selectStatisticInfoByUID(Integer uid);

    /**
     * 查询历史测试数据
     * @param uniqueTag
     * @return List
     */
    List<Statistic> selectStatisticListByUniqueTag(String uniqueTag);

    /**
     * 测试用例版本相关
     * @param testCase
     */
    Map<String, Object> selectExistTestCase(TestCase testCase);
    Map<String, Object> selectMaxVersion(@Param("psmKey") String psmKey, @Param("projectName") String projectName);
    List<TestCase> selectTestCase(@Param("psmKey") String psmKey, @Param("projectName") String projectName);
    void addTestCaseRecord(TestCase testCase);
    /**
     * Update and delete methods returning int receive the number of affected rows from MyBatis.
     */
    int updateVersion(TestCase testCase);
    int deleteOldVersion(@Param("currMaxVersion") Integer currMaxVersion, @Param("psmKey") String psmKey, @Param("projectName") String projectName);

    /**
     * 未覆盖接口记录相关
     */
    List<Map<String, Object>> selectAllInterfacesByPSM(@Param("psmKey") String psmKey);
    int deleteNonCovRecordsByPSM(@Param("psmKey") String psmKey);
    List<Map<String, Object>> selectNonCovIntersByPSM(@Param("psmKey") String psmKey);
    /**
     * The list is exposed to the statement under the name "endpointList".
     */
    int deleteNonCovRecordsInEndPointsWithParam(@Param("endpointList") List<String> needTestInterfaceList);
    int deleteNonCovRecordsInEndPoints(List<String> needTestInterfaceList);
    List<Map<String, Object>> selectNonCovRecordsInEndPoints(@Param("endpointList") List<String> endpointList);
    /**
     * The map's keys act as the parameter names available to the insert statement.
     */
    void insertNonCovRecord(Map<String, Object> recordMap);
}
