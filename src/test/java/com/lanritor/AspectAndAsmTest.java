/*
 * Checks two things. First, calling UserService.fetchUserById runs the aspect's Before and around
 * advice, which print the input, output, method name and start time, while
 * RpcServiceImpl.CreateApp prints no advice text. Second, running ASMTest through TestNG writes a
 * rewritten UserService class file with an added private TempName field and a fetchUserById that
 * begins with a static call. Both tests use the same class file path, which prepareFolder clears
 * before each test, so a file left by the other test cannot satisfy an assertion.
 */
package com.lanritor;

import com.lanritor.aspect.MethodStartAspect;
import com.lanritor.service.RpcServiceImpl;
import com.lanritor.service.UserService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.testng.Assert;
import org.testng.TestNG;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Runs in surefire's working directory (target/work), so ASMTest writes its class there.
 */
public class AspectAndAsmTest {
    /**
     * A relative path, resolved against the working directory; both the Before advice and ASMTest
     * write this file.
     */
    private final File rewritten = new File("target/classes/com/lanritor/service/UserService.class");

    @BeforeMethod
    public void prepareFolder() {
        // mkdirs ensures the folder exists for the writer, and delete removes any earlier file so
        // the checks prove this run wrote it.
        rewritten.getParentFile().mkdirs();
        rewritten.delete();
    }

    private static String captureOutput(Runnable action) {
        // Swaps System.out for a buffer while action runs and restores it in finally, even if
        // action throws; the captured text is then echoed to the real output so it still shows in
        // the test log.
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        String output = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        original.print(output);
        return output;
    }

    @Test
    public void advisedMethodRunsBeforeAndAroundAdvice() throws Exception {
        // Calls clearStartTime before the advised call, so the aspect's state is cleared before
        // this test begins.
        MethodStartAspect.clearStartTime();
        List<String> result = new ArrayList<>();
        // A lambda cannot assign to a local variable, so the result is passed out through a list.
        String output = captureOutput(() -> result.add(new UserService().fetchUserById(7)));
        Assert.assertEquals(result.get(0), "name Of 7");
        Assert.assertTrue(output.contains("logStartTime.value()=Hello World"), output);
        Assert.assertTrue(output.contains("Point Cut method's input obj=7"));
        Assert.assertTrue(output.contains("Point Cut method's output object=name Of 7"));
        Assert.assertTrue(output.contains("methodName=com.lanritor.service.UserService类的fetchUserById方法"));
        // (?s) lets .* run across line breaks, since the captured output spans many lines.
        Assert.assertTrue(output.matches("(?s).*start time: \\d+.*"), output);
        // Checks the order: the Before advice prints before the method body does.
        Assert.assertTrue(output.indexOf("进入----切点的Before切面操作") < output.indexOf("Point Cut method is executing"));
        // The Before advice also ran the ASM rewrite.
        Assert.assertTrue(rewritten.isFile());

        String plain = captureOutput(() -> {
            try {
                // CreateApp returns null, and its output must not contain the advice marker
                // checked below.
                Assert.assertNull(new RpcServiceImpl().CreateApp(null));
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        Assert.assertFalse(plain.contains("切面操作"), plain);
    }

    @Test
    public void testAsmRewritesUserServiceThroughTestNG() throws Exception {
        // privateMain runs ASMTest in a separate TestNG run with reports in test-output; a status
        // of 0 means that run had no failures.
        TestNG testng = TestNG.privateMain(new String[]{"-testclass", "com.lanritor.asm.ASMTest", "-d", "test-output"}, null);
        Assert.assertEquals(testng.getStatus(), 0);

        ClassNode classNode = new ClassNode();
        try (FileInputStream in = new FileInputStream(rewritten)) {
            // Flags 0 parse the class in full, method code included.
            new ClassReader(in).accept(classNode, 0);
        }
        FieldNode added = null;
        for (Object field : classNode.fields) {
            // If several fields start with TempName, the last one is kept.
            if (((FieldNode) field).name.startsWith("TempName")) {
                added = (FieldNode) field;
            }
        }
        Assert.assertNotNull(added);
        Assert.assertTrue(added.name.substring("TempName".length()).matches("\\d{13}"));
        Assert.assertEquals(added.value, "strDefaultVal");
        // The access flags equal ACC_PRIVATE exactly, so the field is neither static nor final,
        // and its value is strDefaultVal.
        Assert.assertEquals(added.access, Opcodes.ACC_PRIVATE);
        for (Object method : classNode.methods) {
            MethodNode methodNode = (MethodNode) method;
            if ("fetchUserById".equals(methodNode.name)) {
                // The first instruction must be the inserted call. Its owner is
                // com/service/UserService, not com/lanritor/service/UserService, and the
                // descriptor ()Z means it takes no arguments and returns a boolean.
                MethodInsnNode first = (MethodInsnNode) methodNode.instructions.getFirst();
                Assert.assertEquals(first.getOpcode(), Opcodes.INVOKESTATIC);
                Assert.assertEquals(first.owner + "." + first.name + first.desc, "com/service/UserService.fetchUserById()Z");
                // Returns at the first fetchUserById, so the fail below is reached only when that
                // method is absent.
                return;
            }
        }
        Assert.fail("fetchUserById not found");
    }
}
