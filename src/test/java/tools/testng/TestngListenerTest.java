/*
 * Checks that TestngListener records TestNG runs and interface coverage in the site_reldb
 * database. openMapper builds a MyBatis mapper once. Each run of ListenerSampleCases goes through
 * TestNG's command line with the listener, tagged by the psm and uniqueTag system properties. The
 * test then reads the stored statistic and test_case rows through the mapper and plain JDBC. A
 * fresh psm from System.nanoTime keeps each run's rows apart from those of earlier runs, and the
 * coverage test seeds api_interface rows itself and calls CoverDiff directly.
 */
package tools.testng;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.testng.Assert;
import org.testng.TestNG;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import tools.mapper.testng.TestngMapper;
import tools.service.MybatisService;

public class TestngListenerTest {
    /**
     * Name of the working directory, used as the project name for the stored cases and the
     * coverage lookups.
     */
    private final String project = new File(System.getProperty("user.dir")).getName();
    private TestngMapper mapper;

    @BeforeClass
    public void openMapper() throws IOException {
        // The same database name selects the properties resource that connect reads.
        mapper = new MybatisService().initSqlSessionMapper(TestngMapper.class, true, "site_reldb");
    }

    /** Runs the sample cases as a user does: TestNG's command line with the listener. */
    private void runSampleCases(String psm, String uniqueTag) {
        // The later lookups by uniqueTag rely on the run picking up these properties; finally
        // clears them so a failing run leaves none set for later tests.
        System.setProperty("psm", psm);
        System.setProperty("uniqueTag", uniqueTag);
        try {
            // The run's status is not checked, because testFailing fails on every run.
            TestNG.privateMain(new String[]{"-listener", TestngListener.class.getName(),
                    "-testclass", ListenerSampleCases.class.getName(), "-d", "test-output"}, null);
        } finally {
            System.clearProperty("psm");
            System.clearProperty("uniqueTag");
        }
    }

    private Connection connect() throws IOException, SQLException {
        Properties settings = new Properties();
        settings.load(getClass().getClassLoader().getResourceAsStream("site_reldb.properties"));
        // Reads url, username and password from site_reldb.properties on the classpath for direct
        // JDBC access.
        return DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("username"), settings.getProperty("password"));
    }

    @Test
    public void runIsRecordedAndVersioned() throws Exception {
        // The assertion scan reads the test sources under the working directory.
        File source = new File("src/test/java/sample/ListenerSampleCases.java");
        source.getParentFile().mkdirs();
        // testHttpUser's body contains an Assert call and testRpcCreateApp's has none, matching
        // the assertion values "true" and "false" expected below.
        Files.write(source.toPath(), ("public class ListenerSampleCases {\n"
                + "    @Test\n    public void testHttpUser() {\n        Assert.assertEquals(1 + 1, 2);\n    }\n"
                + "    @Test\n    public void testRpcCreateApp() {\n        if (true) { int[] a = {1}; }\n    }\n}\n")
                .getBytes(StandardCharsets.UTF_8));

        // A unique psm per call keeps rows from earlier runs out of the counts.
        String psm = "psm.listener." + System.nanoTime();
        runSampleCases(psm, psm + ".run1");
        List<Statistic> stats = mapper.selectStatisticListByUniqueTag(psm + ".run1");
        // One statistic row per sample method, four in all, the failing one included.
        Assert.assertEquals(stats.size(), 4);
        Map<String, Statistic> byName = new HashMap<>();
        stats.forEach(s -> byName.put(s.getTestName(), s));
        Assert.assertEquals(byName.get("testHttpUser").getTestResult(), "PASSED");
        Assert.assertEquals(byName.get("testHttpUser").getAssertion(), "true");
        Assert.assertEquals(byName.get("testHttpUser").getProtocolType(), ProtocolTypeEnum.HTTP);
        Statistic rpc = byName.get("testRpcCreateApp");
        Assert.assertEquals(rpc.getAssertion(), "false");
        Assert.assertEquals(rpc.getProtocolType(), ProtocolTypeEnum.THRIFT);
        Assert.assertEquals(rpc.getMethodParameters(), "{\"req\":\"com.gen.CreateAppRequest\"}");
        // A method without parameters is stored as the string "NULL".
        Assert.assertEquals(rpc.getTestParameters(), "NULL");
        Assert.assertTrue(rpc.getTestAnnoInfo().contains("\"description\":\"rpc case\""), rpc.getTestAnnoInfo());
        Statistic withParams = byName.get("testWithParameters");
        // Arguments are keyed by position; the JSONObject argument (Parameter1) is absent from the
        // map, while its returnJSONObject content becomes expect and the null is written as
        // "null".
        Assert.assertEquals(withParams.getTestParameters(), "{\"Parameter0\":\"abc\",\"Parameter2\":\"null\"}");
        Assert.assertEquals(withParams.getExpect(), "{\"code\":0}");
        // No assertion value is stored for this method.
        Assert.assertNull(withParams.getAssertion());
        Statistic failing = byName.get("testFailing");
        Assert.assertEquals(failing.getTestResult(), "FAILED");
        Assert.assertEquals(failing.getErrorMsg(), "boom");
        // The trace starts at the throwing frame, with no exception header line, and has no
        // trailing newline.
        Assert.assertTrue(failing.getStackTrace().startsWith("tools.testng.ListenerSampleCases.testFailing("), failing.getStackTrace());
        Assert.assertFalse(failing.getStackTrace().endsWith("\n"));

        // Only the cases annotated with @ByteApiInfo are stored, at version 1.
        List<TestCase> cases = mapper.selectTestCase(psm, project);
        Assert.assertEquals(cases.size(), 2);
        cases.forEach(c -> Assert.assertEquals(c.getVersion(), 1));
        // The map returned by selectMaxVersion holds the value under the key MAX_VERSION.
        Assert.assertEquals(mapper.selectMaxVersion(psm, project).get("MAX_VERSION"), 1);

        // A second run of the same project raises the version and deletes the old rows.
        try (Connection connection = connect();
             PreparedStatement stale = connection.prepareStatement(
                     "INSERT INTO test_case (psm_key, project_name, test_class, test_method, version) VALUES (?, ?, 'Gone', 'testGone', 1)")) {
            // Inserts a version-1 row for a method the samples lack, so the second run has an old
            // row to remove.
            stale.setString(1, psm);
            stale.setString(2, project);
            stale.executeUpdate();
        }
        // A new uniqueTag separates run 2's statistics from run 1's.
        runSampleCases(psm, psm + ".run2");
        cases = mapper.selectTestCase(psm, project);
        // Still two rows, all at version 2, so the inserted testGone row and run 1's rows are
        // gone.
        Assert.assertEquals(cases.size(), 2);
        cases.forEach(c -> Assert.assertEquals(c.getVersion(), 2));
        Assert.assertEquals(mapper.selectStatisticListByUniqueTag(psm + ".run2").size(), 4);

        // The uid queries answer for a stored record.
        try (Connection connection = connect();
             PreparedStatement query = connection.prepareStatement("SELECT MIN(uid) FROM test_statistic WHERE unique_tag = ?")) {
            query.setString(1, psm + ".run1");
            ResultSet rs = query.executeQuery();
            rs.next();
            // The smallest uid stored for run 1.
            int uid = rs.getInt(1);
            Assert.assertEquals(mapper.selectBasicInfoByUID(uid).getUniqueTag(), psm + ".run1");
            // selectBasicInfoByUID leaves testResult null while selectStatisticInfoByUID fills it,
            // so the two queries return different columns.
            Assert.assertNull(mapper.selectBasicInfoByUID(uid).getTestResult());
            Assert.assertNotNull(mapper.selectStatisticInfoByUID(uid).getTestResult());
        }
    }

    @Test
    public void coverageDiffBranches() throws Exception {
        String psm = "psm.cover." + System.nanoTime();
        // Each row names only the column its kind uses; the other one defaults to ''.
        try (Connection connection = connect()) {
            // Two HTTP paths and two RPC methods, each given as column name and value.
            String[][] interfaces = {{"path", "/api/user"}, {"path", "/api/order"}, {"rpc_method", "CreateApp"}, {"rpc_method", "QueryApp"}};
            for (int i = 0; i < interfaces.length; i++) {
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO api_interface (endpoint_id, psm, " + interfaces[i][0] + ") VALUES (?, ?, ?)")) {
                    // Endpoint ids e0 to e3 follow the array order, so e1 is /api/order and e3 is
                    // QueryApp.
                    insert.setString(1, psm + ".e" + i);
                    insert.setString(2, psm);
                    insert.setString(3, interfaces[i][1]);
                    insert.executeUpdate();
                }
            }
        }
        // HTTP and RPC only log.
        Assert.assertEquals(TestngListener.CoverDiff.getDiffResult(psm, project, "HTTP"), 0);
        Assert.assertEquals(TestngListener.CoverDiff.getDiffResult(psm, project, "THRIFT"), 0);
        Assert.assertTrue(mapper.selectNonCovIntersByPSM(psm).isEmpty());

        // Without test cases every interface is uncovered, each stored under its own id.
        Assert.assertEquals(TestngListener.CoverDiff.getDiffResult(psm, project, "ALL"), 4);
        Assert.assertEquals(mapper.selectNonCovIntersByPSM(psm).stream().map(r -> r.get("id")).distinct().count(), 4);

        // Cases covering one HTTP and one RPC interface leave two uncovered, and the covered rows are deleted.
        TestCase http = new TestCase();
        http.setPsmKey(psm);
        http.setProjectName(project);
        http.setTestClass("C");
        http.setTestMethod("testUser");
        http.setVersion(1);
        http.setProtocolType(ProtocolTypeEnum.HTTP);
        http.setInterName("/api/user");
        mapper.addTestCaseRecord(http);
        // The same TestCase object is changed and stored again as a second, RPC case.
        http.setTestMethod("testCreate");
        http.setProtocolType(ProtocolTypeEnum.THRIFT);
        // interName joins service class and method with a dot; this case covers CreateApp (e2).
        http.setInterName("RpcServiceImpl.CreateApp");
        mapper.addTestCaseRecord(http);
        // Covering /api/user (e0) and CreateApp (e2) leaves e1 and e3 uncovered.
        Assert.assertEquals(TestngListener.CoverDiff.getDiffResult(psm, project, "ALL"), 2);
        List<Map<String, Object>> left = mapper.selectNonCovIntersByPSM(psm);
        Assert.assertEquals(left.size(), 2);
        List<String> endpoints = Arrays.asList(psm + ".e1", psm + ".e3");
        Assert.assertEquals(mapper.selectNonCovRecordsInEndPoints(endpoints).size(), 2);

        // Each delete removes the one remaining row for its endpoint, so the delete by psm then
        // finds none.
        Assert.assertEquals(mapper.deleteNonCovRecordsInEndPointsWithParam(Collections.singletonList(psm + ".e1")), 1);
        Assert.assertEquals(mapper.deleteNonCovRecordsInEndPoints(Collections.singletonList(psm + ".e3")), 1);
        Assert.assertEquals(mapper.deleteNonCovRecordsByPSM(psm), 0);
    }
}
