/*
 * Exercises C3P0Util against three in-memory H2 databases described in a generated properties
 * file. openPools writes that file into a temp directory, opens pools for dbA and dbB, and creates
 * t_user in dbA. The tests then run plain and prepared statements, XML-mapped selects and inserts,
 * the release of a single pool, and repeated initialisation of dbC. closePools releases every pool
 * and expects DBConnectionManager's pool map to be empty. The XML test depends on the statement
 * test because its row counts assume ann, bob and cy already exist.
 */
package tools.c3p0;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.testng.Assert;
import org.testng.Reporter;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import tools.c3p0.database.DBConnectionManager;

public class C3P0UtilTest {
    /**
     * Temp directory holding db.properties and mapper.xml; it is set in openPools and reused by
     * the XML and dbC tests, which read files written there.
     */
    private File dir;

    /**
     * Result and parameter type for the XML mapper; the tests read its private fields directly,
     * which the enclosing class may do. age is a Long so it compares with Long.valueOf(52).
     */
    public static class UserBean {
        private int id;
        private String name;
        private Long age;
    }

    @BeforeClass
    public void openPools() throws IOException {
        dir = Files.createTempDirectory("c3p0").toFile();
        File properties = new File(dir, "db.properties");
        // Each database line has four bracketed values: driver class, JDBC URL, user and password.
        // DB_CLOSE_DELAY=-1 keeps an in-memory H2 database alive after its last connection closes,
        // so rows survive between pooled connections. Only dbC has a non-empty password, which its
        // test checks never reaches the report output.
        Files.write(properties.toPath(), ("dbA=[org.h2.Driver], [jdbc:h2:mem:c3p0a;DB_CLOSE_DELAY=-1], [sa], []\n"
                + "dbB=[org.h2.Driver], [jdbc:h2:mem:c3p0b;DB_CLOSE_DELAY=-1], [sa], []\n"
                + "dbC=[org.h2.Driver], [jdbc:h2:mem:c3p0c;DB_CLOSE_DELAY=-1], [sa], [pw-c]\n"
                + "Validate=true\nMin_PoolSize=1\nMax_PoolSize=3\nAcquire_Increment=1\nInitial_PoolSize=1\nIdle_Test_Period=60\n")
                .getBytes(StandardCharsets.UTF_8));
        // Only dbA and dbB are opened here, so dbC stays closed until its own test calls init.
        C3P0Util.init(properties.getPath(), "dbA", "dbB");
        // Creates the table in dbA only; every test that uses t_user goes through dbA.
        C3P0Util.executeUpdateStmt("dbA", "CREATE TABLE t_user (id INT PRIMARY KEY, name VARCHAR(32), age BIGINT)");
    }

    @AfterClass(alwaysRun = true)
    public void closePools() {
        C3P0Util.releaseAllPools();
        // releaseAllPools must empty the shared map, including the dbC pool opened later by
        // another test.
        Assert.assertTrue(DBConnectionManager.getPoolMap().isEmpty());
    }

    @Test
    public void statementsAndPreparedStatements() throws SQLException {
        // A multi-row VALUES insert returns the number of affected rows, 2.
        Assert.assertEquals(C3P0Util.executeUpdateStmt("dbA", "INSERT INTO t_user VALUES (1, 'ann', 30), (2, 'bob', 41)"), 2);
        ResultSet rs = C3P0Util.executeQueryStmt("dbA", "SELECT name FROM t_user ORDER BY id");
        Assert.assertTrue(rs.next());
        Assert.assertEquals(rs.getString(1), "ann");
        // The single-field form keeps the last row's value.
        Assert.assertEquals(C3P0Util.executeQueryStmt("dbA", "SELECT name FROM t_user ORDER BY id", "NAME"), "bob");
        // With several field names the result maps each column label to its value as a string, so
        // the BIGINT age comes back as "30".
        Map<String, String> row = C3P0Util.executeQueryStmt("dbA", "SELECT name, age FROM t_user WHERE id = 1", "NAME", "AGE");
        Assert.assertEquals(row.get("NAME"), "ann");
        Assert.assertEquals(row.get("AGE"), "30");

        PreparedStatement insert = C3P0Util.createPreparedStmt("dbA", "INSERT INTO t_user VALUES (?, ?, ?)");
        // The varargs values bind in order to the three placeholders: 3, "cy" and 25L.
        Assert.assertEquals(C3P0Util.executeUpdatePreparedStmt("dbA", insert, 3, "cy", 25L), 1);
        PreparedStatement select = C3P0Util.createPreparedStmt("dbA", "SELECT id, name FROM t_user WHERE age < ? ORDER BY id");
        // Rows with age < 35, ordered by id, are ann (1, 30) and cy (3, 25), so the first row has
        // ID 1.
        ResultSet prs = C3P0Util.executeQueryPreparedStmt("dbA", select, new Object[]{35});
        Assert.assertTrue(prs.next());
        Assert.assertEquals(prs.getInt("ID"), 1);
        // The single-field prepared form keeps the last matching row's NAME: of ann and cy, that
        // is cy.
        Assert.assertEquals(C3P0Util.executeQueryPreparedStmt("dbA", select, "NAME", 35), "cy");
        // With age < 28 only cy (age 25) matches, so the map holds ID "3" and NAME "cy".
        Map<String, String> pmap = C3P0Util.executeQueryPreparedStmt("dbA", select, new String[]{"ID", "NAME"}, 28);
        Assert.assertEquals(pmap.get("ID"), "3");
        Assert.assertEquals(pmap.get("NAME"), "cy");

        C3P0Util.executeQueryStmt("dbA", "SELECT * FROM t_user");
        // printResultSet is given only the pool name; the SELECT * just before it supplies the
        // rows.
        C3P0Util.printResultSet("dbA");
        // A failing query (here a missing table or parameter) gives null or "", never the previous query's rows.
        C3P0Util.executeQueryStmt("dbA", "SELECT name FROM t_user WHERE id = 3");
        Assert.assertNull(C3P0Util.executeQueryStmt("dbA", "SELECT name FROM no_such_table"));
        Assert.assertEquals(C3P0Util.executeQueryStmt("dbA", "SELECT name FROM no_such_table", "NAME"), "");
        // The statement has a placeholder but no parameter is passed, so it fails and returns
        // null.
        Assert.assertNull(C3P0Util.executeQueryPreparedStmt("dbA", C3P0Util.createPreparedStmt("dbA", "SELECT name FROM t_user WHERE id = ?")));
        // A failing update is reported as -1, apart from 0 rows.
        Assert.assertEquals(C3P0Util.executeUpdateStmt("dbA", "INSERT INTO missing VALUES (1)"), -1);
        // Inserting id 3 a second time breaks the primary key, so the update fails.
        Assert.assertEquals(C3P0Util.executeUpdatePreparedStmt("dbA", insert, 3, "cy", 25L), -1);
    }

    @Test
    public void releaseOnePool() {
        // DDL affects no rows, so the count is 0.
        Assert.assertEquals(C3P0Util.executeUpdateStmt("dbB", "CREATE TABLE t_b (id INT)"), 0);
        Assert.assertTrue(DBConnectionManager.getPoolMap().containsKey("dbB"));
        C3P0Util.releaseOnePool("dbB");
        Assert.assertFalse(DBConnectionManager.getPoolMap().containsKey("dbB"));
        // Releasing dbB removes only its own entry; dbA stays open for the other tests.
        Assert.assertTrue(DBConnectionManager.getPoolMap().containsKey("dbA"));
    }

    @Test(dependsOnMethods = "statementsAndPreparedStatements")
    public void xmlMapperSelectAndInsert() throws Exception {
        File mapper = new File(dir, "mapper.xml");
        // The escapes &gt; and &lt;&gt; stand for > and <> in the SQL. selectOlder fills #{minAge}
        // and #{skip} from a Map, and insertUser fills #{id}, #{name} and #{age} from a UserBean,
        // named by its binary class name.
        Files.write(mapper.toPath(), ("<mapper>\n"
                + "<select id=\"selectOlder\" parameterType=\"java.util.Map\">SELECT id, name, age FROM t_user\n"
                + "  WHERE age &gt; #{minAge} AND name &lt;&gt; #{skip} ORDER BY id</select>\n"
                + "<select id=\"selectAll\">SELECT id, name, age FROM t_user ORDER BY id</select>\n"
                + "<insert id=\"insertUser\" parameterType=\"" + UserBean.class.getName() + "\">"
                + "INSERT INTO t_user (id, name, age) VALUES (#{id}, #{name}, #{age})</insert>\n"
                + "</mapper>\n").getBytes(StandardCharsets.UTF_8));
        // The mapper path is set before any mapped call looks up a statement id.
        C3P0Util.setXmlConfig(mapper.getPath());

        UserBean dan = new UserBean();
        dan.id = 4;
        dan.name = "dan";
        dan.age = 52L;
        // Adds dan (id 4, age 52) to the three rows left by the statement test.
        C3P0Util.executeInsertByJavaBean("dbA", "insertUser", dan);

        Map<String, Object> params = new HashMap<>();
        params.put("minAge", 28);
        params.put("skip", "bob");
        // age > 28 and name <> bob keep ann (30) and dan (52) and drop bob and cy (25), giving two
        // beans ordered by id.
        List<UserBean> older = C3P0Util.executeSelectByMap("dbA", "selectOlder", params, UserBean.class);
        Assert.assertEquals(older.size(), 2);
        Assert.assertEquals(older.get(0).name, "ann");
        Assert.assertEquals(older.get(1).id, 4);
        Assert.assertEquals(older.get(1).age, Long.valueOf(52));

        // A null parameter map works for a statement without placeholders; the four rows are ann,
        // bob, cy and dan.
        Assert.assertEquals(C3P0Util.executeSelectByMap("dbA", "selectAll", null, UserBean.class).size(), 4);
        // A failing insert reaches the caller.
        Assert.expectThrows(SQLException.class, () -> C3P0Util.executeInsertByJavaBean("dbA", "insertUser", dan));
        // An id not present in the mapper gives null rather than an exception.
        Assert.assertNull(C3P0Util.executeSelectByMap("dbA", "unknown", params, UserBean.class));
    }

    @Test
    public void reopeningReturnsTheConnectionAndHidesThePassword() throws SQLException, InterruptedException {
        File properties = new File(dir, "db.properties");
        for (int i = 0; i < 3; i++) {
            // init is called three times for the same pool name.
            C3P0Util.init(properties.getPath(), "dbC");
        }
        // The pool takes connections back on its own threads.
        ComboPooledDataSource pool = DBConnectionManager.getPoolMap().get("dbC");
        // Polls up to 50 times at 100 ms, about five seconds, until at most one connection is
        // busy.
        for (int i = 0; i < 50 && pool.getNumBusyConnectionsDefaultUser() > 1; i++) {
            Thread.sleep(100);
        }
        // Exactly one connection stays checked out after three inits, so the repeated inits
        // returned theirs.
        Assert.assertEquals(pool.getNumBusyConnectionsDefaultUser(), 1);
        // H2 reports the unquoted alias in upper case, so the field is read as "N".
        Assert.assertEquals(C3P0Util.executeQueryStmt("dbC", "SELECT 7 AS n", "N"), "7");
        // Nothing logged to the TestNG Reporter for this test may contain dbC's password.
        Assert.assertFalse(String.join("\n", Reporter.getOutput(Reporter.getCurrentTestResult())).contains("pw-c"));
    }
}
