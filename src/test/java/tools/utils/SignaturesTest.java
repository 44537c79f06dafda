/*
 * Checks the signing helpers GenerateSign and SignUtil against fixed lower-case hex digests, runs
 * both classes' main methods with System.out captured, and checks StringUtils' reading of files
 * and classpath resources. Each expected string is fixed for its exact input, so any change to the
 * inputs needs new digests.
 */
package tools.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Expected digests were computed outside Java (Python's hashlib) for the same input strings.
 */
public class SignaturesTest {

    @Test
    public void generateSign() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        // Keys are sorted, so inserting b before a still gives a=1&b=2.
        Assert.assertEquals(GenerateSign.getSignStr(params), "a=1&b=2");
        JSONObject nested = JSONObject.parseObject("{\"c\":3,\"n\":{\"b\":2},\"list\":[{\"a\":1}]}");
        // Nested objects and arrays of objects are flattened into their leaf keys and sorted
        // together, giving a from list, b from n, then c.
        Assert.assertEquals(GenerateSign.getSignStr(nested), "a=1&b=2&c=3");
        Assert.assertEquals(GenerateSign.generateSign("a=1&b=2", "MD5"), "ab540d5849f04232075fb870ce180937");
        Assert.assertEquals(GenerateSign.generateSign("a=1&b=2", "SHA-1"), "46d960844657c35adfa0cbe37f47d0ea0e7c0fe0");
        // An unknown algorithm name raises IllegalArgumentException.
        Assert.expectThrows(IllegalArgumentException.class, () -> GenerateSign.generateSign("a", "NOPE"));
    }

    @Test
    public void mainsRunAndPrint() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // An autoflushing buffer replaces System.out so the printing of both mains can be
        // inspected; finally restores the real stream even if a main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            GenerateSign.main(new String[0]);
            SignUtil.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        String output = buffer.toString();
        // Echoes the captured text to the real output.
        original.print(output);
        Assert.assertTrue(output.contains("sign: 4cc048d5f9351e7ddc9b2f1693f487e4"), output);
        Assert.assertTrue(output.contains("sign_type=MD5"));
    }

    @Test
    public void signUtil() throws Exception {
        Assert.assertEquals(SignUtil.signGen("YOUR_SECURE_KEY", "1611030012", "1"), "cead80d6c85a88e0f324a2e5ef4468b7c8107f13");

        Map<String, String> params = new HashMap<>();
        params.put("user_id", "1234");
        params.put("a", "1");
        params.put("sign", "ignored");
        params.put("empty", "");
        Assert.assertEquals(SignUtil.signGenForMOpenApi("sk", "SHA", params), "d2b696607e324c661ebe0ffc14dd235af50b719d");
        params.put("sign_type", "MD5");
        // The same parameters give different digests under SHA and MD5.
        Assert.assertEquals(SignUtil.signGenForMOpenApi("sk", "MD5", params), "c3b36cb98f43ddc68b3ffae25966f1ff");
        // An algorithm name outside the handled ones, SHA-256 here, gives an empty string.
        Assert.assertEquals(SignUtil.signGenForMOpenApi("sk", "SHA-256", params), "");

        Map<String, Object> objectParams = new HashMap<>();
        objectParams.put("n", 2);
        // The Object-map form takes the algorithm from sign_type: a missing key or RSA gives "",
        // and SHA gives a digest.
        Assert.assertEquals(SignUtil.signGenForMOpenApi("sk", objectParams), "");
        objectParams.put("sign_type", "RSA");
        Assert.assertEquals(SignUtil.signGenForMOpenApi("sk", objectParams), "");
        objectParams.put("sign_type", "SHA");
        Assert.assertEquals(SignUtil.signGenForMOpenApi("sk", objectParams), "57b7c46fba11c1d0cec228ec1fc2fce78cfcd0b1");
        // The JSONObject form gives the same digest for the same entries, and "" for an empty
        // object.
        Assert.assertEquals(SignUtil.signGenForMOpenApiNew("sk", new JSONObject(objectParams)), "57b7c46fba11c1d0cec228ec1fc2fce78cfcd0b1");
        Assert.assertEquals(SignUtil.signGenForMOpenApiNew("sk", new JSONObject()), "");

        // The nonce is six digits with no leading zero.
        Assert.assertTrue(SignUtil.getNonce().matches("[1-9]\\d{5}"));
        long now = System.currentTimeMillis();
        // Timestamps are checked against a clock read just before, with about two seconds of
        // tolerance.
        Assert.assertTrue(Math.abs(Long.parseLong(SignUtil.getTimestampAsSecond()) - now / 1000) <= 2);
        Assert.assertTrue(Math.abs(SignUtil.getTimestampAsMilliSecond() - now) < 2000);
    }

    @Test
    public void readFiles() throws Exception {
        File file = Files.createTempFile("text", ".txt").toFile();
        Files.write(file.toPath(), "第一行\nline 2".getBytes(StandardCharsets.UTF_8));
        Assert.assertEquals(StringUtils.readFileAsString(file.getPath()), "第一行\nline 2");
        // A missing file gives null rather than an exception.
        Assert.assertNull(StringUtils.readFileAsString(new File(file.getParentFile(), "missing-" + System.nanoTime()).getPath()));
        String resource = StringUtils.readFileFromResourceAsString("system.properties");
        // The text is returned with its final newline kept.
        Assert.assertTrue(resource.endsWith("\nINITIATE_COLUMN_INDEX=6\n"), resource);
        // A resource inside a jar is read as well.
        Assert.assertTrue(StringUtils.readFileFromResourceAsString("freemarker/version.properties").contains("\nversion=2.3.32\n"));
    }
}
