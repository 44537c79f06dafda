/*
 * Tests AssertAssertion's scan of Java sources. getTestAssertionInfoMap maps each test method
 * found under a path to whether its body contains an assertion, and main scans a fixed source
 * folder and prints the map. The sources are written as plain text with awkward layouts: nested
 * braces, a brace on its own line, a call split across lines, and a string that looks like a
 * method header.
 */
package tools.assertion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.testng.Assert;
import org.testng.annotations.Test;

public class AssertAssertionTest {

    private static void write(File dir, String name, String body) throws IOException {
        // Creates the directory first, so files can be written into new subfolders.
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void testMethodsAndTheirAssertions() throws IOException {
        File root = Files.createTempDirectory("asserts").toFile();
        write(root, "A.java", "public class A {\n"
                + "    @Test\n    public void testNested() {\n        if (ok) { int[] a = {1, (2)}; }\n"
                + "        Assert.assertTrue(ok);\n    }\n"
                + "    @Test(groups = \"g\")\n    public void checkOther() {\n        log(\"private void testHelper()\");\n    }\n}\n");
        // Written in a subfolder, so the scan must descend into directories.
        write(new File(root, "sub"), "B.java", "public class B {\n"
                + "    @Test\n    public void testPlain() {\n        run(new int[]{1});\n    }\n"
                + "    @Test\n    public void testWrapped()\n    {\n        Assert.assertEquals(\n            f(1), 2);\n    }\n}\n");
        // A file named GeneratorTest.java is left out of the result, since testSkipped does not
        // appear in expected.
        write(root, "GeneratorTest.java", "public class GeneratorTest {\n    @Test\n    public void testSkipped() {\n    }\n}\n");

        Map<String, Boolean> expected = new HashMap<>();
        // testNested has braces inside its body before the assert, testPlain has no assert, and
        // testWrapped's assert call is split across two lines after a brace on its own line.
        expected.put("testNested", true);
        expected.put("testPlain", false);
        expected.put("testWrapped", true);
        // checkOther is no test method; the line in its body that looks like one has no opening bracket
        // for the method's closing one, so nothing is recorded for it.
        Assert.assertEquals(AssertAssertion.getTestAssertionInfoMap(root.getPath()), expected);
        // Given the path of a file rather than a directory, the result is empty.
        Assert.assertTrue(AssertAssertion.getTestAssertionInfoMap(new File(root, "A.java").getPath()).isEmpty());
    }

    @Test
    public void mainScansItsOwnPath() throws IOException {
        // Written under src/test/java in the working directory, which is the folder main is
        // expected to scan.
        write(new File("src/test/java/com/example/xy/ccc"), "C.java",
                "class C {\n    @Test\n    public void testMain() {\n        Assert.fail();\n    }\n}\n");
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            AssertAssertion.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        // The printed map lists testMain as true, since its body calls Assert.fail.
        Assert.assertTrue(buffer.toString().contains("{testMain=true}"), buffer.toString());
    }
}
