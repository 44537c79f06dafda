/*
 * Four sample cases for TestngListener to record: one passes, two do nothing and one throws.
 * @ByteApiInfo marks the two whose interface and protocol are stored. testRpcCreateApp sets
 * THRIFT, and testHttpUser relies on the default, which the listener test expects to be HTTP.
 */
package tools.testng;

import com.alibaba.fastjson.JSONObject;

import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import tools.annotation.ByteApiInfo;

/**
 * Cases that TestngListenerTest runs through TestNG's command line; not a test class of its own.
 */
public class ListenerSampleCases {

    @Test
    @ByteApiInfo(interName = "/api/user", methodName = "GET", interPath = "/api/user")
    public void testHttpUser() {
        Assert.assertEquals(1 + 1, 2);
    }

    @Test(description = "rpc case")
    @ByteApiInfo(interName = "RpcServiceImpl", methodName = "CreateApp", interPath = "com.lanritor.service",
            protocolType = ProtocolTypeEnum.THRIFT)
    public void testRpcCreateApp() {
    }

    @DataProvider
    public Object[][] data() {
        // A single row; the listener test expects the inner object of returnJSONObject as the
        // stored expect value, and the null third argument as the string "null".
        return new Object[][]{{"abc", JSONObject.parseObject("{\"returnJSONObject\":{\"code\":0}}"), null}};
    }

    @Test(dataProvider = "data")
    public void testWithParameters(String name, JSONObject expect, String note) {
    }

    @Test
    public void testFailing() {
        // The listener test checks this message and the stack trace of the failure.
        throw new IllegalStateException("boom");
    }
}
