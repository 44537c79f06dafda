/*
 * Rewrites the compiled UserService class with ASM and writes the result over its .class file
 * under target/classes. A ClassReader sends each class event through MyClassAdapter into a
 * ClassWriter. The adapter logs every field and method, changes the LOGGER field's flags, wraps
 * fetchUserById's body in MyMethodAdapter to add a static boolean check at its start, and appends
 * a new field at the end. The writer's bytes exist only after accept returns, so the file is
 * written last.
 */
package com.lanritor.asm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import lombok.SneakyThrows;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.Test;

/**
 * 描述：asm字节码测试类
 */
public class ASMTest {
    private static final Logger LOGGER = LoggerFactory.getLogger(ASMTest.class);

    /**
     * ClassReader loads the class by internal name from the system class path, so it rewrites
     * whatever UserService bytes the loader finds there; SneakyThrows lets checked exceptions
     * escape without wrapping.
     */
    @Test
    @SneakyThrows
    public void testASM() throws IOException {
        //对com.experiment.service.UserService类进行asm字节码修改操作
        //获取字节码类解析器
        ClassReader classReader = new ClassReader("com/lanritor/service/UserService");
        //写出字节码类
        ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        //自定义方法访问字节码类
        ClassAdapter myClassAdapter = new MyClassAdapter(classWriter);
        // accept drives the whole visit: every event passes through the adapter before reaching
        // the writer, and SKIP_DEBUG drops line numbers and local variable names from the output.
        classReader.accept(myClassAdapter, ClassReader.SKIP_DEBUG);
        //修改com.experiment.service.UserService类的class字节码文件
        File destClassFile = new File("target/classes/com/lanritor/service/UserService.class");
        //如果destClass目标文件存在，则删除，然后创建。
        if (destClassFile.exists()) {
            // If the delete fails, the method returns without writing, so the old class file stays
            // in place.
            boolean deleteFlag = destClassFile.delete();
            if (!deleteFlag) {
                LOGGER.info("Class文件删除失败");
                return;
            }
            LOGGER.info("Class文件删除成功");
        }
        // createNewFile returns false if the file already exists at this point, and then nothing
        // is written.
        boolean createFlag = destClassFile.createNewFile();
        if (createFlag) {
            try(FileOutputStream fileOutputStream = new FileOutputStream(destClassFile)) {
                // toByteArray serializes everything the writer received; COMPUTE_MAXS has already
                // sized the stack and locals to cover the added instructions.
                fileOutputStream.write(classWriter.toByteArray());
                fileOutputStream.flush();
            }
            LOGGER.info("Class文件创建成功");
        } else {
            LOGGER.info("Class文件创建失败");
        }
    }

    /**
     * Forwards all class events to the wrapped visitor, changing only the LOGGER field, the
     * fetchUserById body and the end of the class.
     */
    public class MyClassAdapter extends ClassAdapter {

        public MyClassAdapter(ClassVisitor cv) {
            super(cv);
        }

        @Override
        public FieldVisitor visitField(int access, String name, String desc,
                                       String signature, Object value) {
            LOGGER.info("-------------------");
            LOGGER.info("access = {}", access);
            LOGGER.info("name = {}", name);
            LOGGER.info("desc = {}", desc);
            LOGGER.info("signature = {}", signature);
            LOGGER.info("value = {}", value);
            LOGGER.info("-------------------");

            /**找到LOGGER变量，将其访问标志设为 private static final*/
            if ("LOGGER".contentEquals(name)) {
                LOGGER.info("找到LOGGER变量。");
                // The original access flags are replaced entirely, not combined with the new ones.
                return super.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL | Opcodes.ACC_STATIC,
                        name, desc, signature, value);
            }
            return super.visitField(access, name, desc,
                    signature, value);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc,
                                         String signature, String[] exceptions) {
            LOGGER.info("*******************");
            LOGGER.info("access = {}", access);
            LOGGER.info("name = {}", name);
            LOGGER.info("desc = {}", desc);
            LOGGER.info("signature = {}", signature);
            if (exceptions != null && exceptions.length > 0) {
                LOGGER.info("exceptions = {}", Arrays.asList(exceptions));
            } else {
                LOGGER.info("exceptions = {}", "null");
            }
            LOGGER.info("*******************");
            // Both the name and the descriptor must match (one int argument, String result), so
            // overloads of fetchUserById pass through unchanged.
            if ("fetchUserById".contentEquals(name)
                    && "(I)Ljava/lang/String;".contentEquals(desc)) {
                // cv is the wrapped ClassWriter; its method visitor still receives every
                // instruction after the adapter adds its own.
                MethodVisitor methodVisitor = cv.visitMethod(access, name, desc,
                        signature, exceptions);
                return new MyMethodAdapter(methodVisitor);
            }
            return super.visitMethod(access, name, desc,
                    signature, exceptions);
        }

        /**
         * The field name includes the current time in milliseconds, so each run adds a differently
         * named field, and "strDefaultVal" is stored as its constant value.
         */
        @Override
        public void visitEnd() {
            // 在类的最后，生成一个成员变量
            FieldVisitor fv = super.visitField(Opcodes.ACC_PRIVATE, "TempName" + System.currentTimeMillis(),
                    "Ljava/lang/String;", null, "strDefaultVal");
            if (fv != null) {
                fv.visitEnd();
            }
            super.visitEnd();
        }

        /**
         * Adds instructions at the start of the method body; every other instruction is forwarded
         * unchanged.
         */
        public class MyMethodAdapter extends MethodAdapter {
            public MyMethodAdapter(MethodVisitor methodVisitor) {
                super(methodVisitor);
            }

            @Override
            public void visitCode() {
                Label continueLabel = new Label();

                //方法前增加代码，代码相当于：if (!com.service.UserService.fetchUserById()) { return; }
                super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/service/UserService", "fetchUserById", "()Z");
                // IFNE jumps when the int on the stack is nonzero, so a true result from the
                // static call skips the RETURN and reaches the original body at continueLabel; a
                // false result returns at once.
                super.visitJumpInsn(Opcodes.IFNE, continueLabel);

                super.visitInsn(Opcodes.RETURN);

                //continue
                super.visitLabel(continueLabel);
                super.visitCode();
            }
        }
    }
}
