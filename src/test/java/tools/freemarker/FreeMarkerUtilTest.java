/*
 * Runs FreeMarkerUtil as a TestNG test class through TestNG's command-line entry point, then
 * checks the dates in the JSON file that run renders under src/test/resources/restjson.
 */
package tools.freemarker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.testng.Assert;
import org.testng.TestNG;
import org.testng.annotations.Test;

public class FreeMarkerUtilTest {

    @Test
    public void testTestRendersThroughTestNG() throws Exception {
        File target = new File("src/test/resources/restjson/target.json");
        // Removes earlier output, so the read below passes only if this run wrote the file.
        target.delete();
        TestNG testng = TestNG.privateMain(new String[]{"-testclass", FreeMarkerUtil.class.getName(), "-d", "test-output"}, null);
        // Status 0 means every test in FreeMarkerUtil passed.
        Assert.assertEquals(testng.getStatus(), 0);
        JSONObject rendered = JSON.parseObject(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        Assert.assertEquals(rendered.getString("StartDate"), "2021-09-15");
        Assert.assertEquals(rendered.getString("EndDate"), "2021-09-15");
    }
}
