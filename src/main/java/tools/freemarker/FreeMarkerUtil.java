/*
 * Renders a FreeMarker template found in the classpath "templates" directory with a
 * caller-supplied data model and writes the result as a file under src/test/resources, creating
 * the target directory first if it is absent. initTemplate does all the work in one pass: it
 * configures the loader, resolves the template, prepares the directory, then streams output to the
 * file. The TestNG method drives it with a two-entry model.
 */
package tools.freemarker;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.Test;

public class FreeMarkerUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(FreeMarkerUtil.class);

    public static void initTemplate(String ftlTemplateFullName, Map<String, Object> dataModelMap,
                                    String testResourceSubPath, String targetFileFullName)
            throws IOException, TemplateException {
        // The configuration is pinned to the 2.3.29 compatibility level, and templates are loaded
        // from the file-system path of the "templates" resource seen by the system class loader.
        Configuration config = new Configuration(Configuration.VERSION_2_3_29);
        String path = ClassLoader.getSystemClassLoader().getResource("templates").getPath();
        LOGGER.info("path = {}", path);
        config.setDirectoryForTemplateLoading(new File(path));
        config.setDefaultEncoding("UTF-8");

        Template template = config.getTemplate(ftlTemplateFullName);
        // 生成
        boolean targetPathFlag = false; // 创建目标路径标识
        File targetPath = new File("src/test/resources/" + testResourceSubPath);
        if (targetPath.exists() && targetPath.isDirectory()) {
            targetPathFlag = true;
            LOGGER.info("targetPath已存在：{}", targetPath);
        } else {
            targetPathFlag = targetPath.mkdirs();
            LOGGER.info("创建目录：{}", targetPath);
        }
        if (targetPathFlag) {
            String targetPathAndFileName = targetPath + "/" + targetFileFullName;
            File targetFile = new File(targetPathAndFileName);
            FileWriter fileWriter = new FileWriter(targetFile);
            Writer bufferedWriter = new BufferedWriter(fileWriter);

            try {
                template.process(dataModelMap, bufferedWriter);
                LOGGER.info("填充模板完毕。");

                bufferedWriter.flush();
            } finally {
                bufferedWriter.close();
            }
            LOGGER.info("成功写入文件{}。", targetPathAndFileName);
        } else {
            LOGGER.error("targetPathFlag is false. 生成文件目录未准备完毕，请检查。");
        }
    }

    @Test
    public void testTest() {
        Map<String, Object> dataModelMap = new HashMap<>();
        dataModelMap.put("StartDate", "2021-09-15");
        dataModelMap.put("EndDate", "2021-09-15");
        // Exceptions are caught and printed here, so they are not propagated to TestNG.
        try {
            FreeMarkerUtil.initTemplate("testjson.ftl", dataModelMap, "restjson/", "target.json");
        } catch (IOException | TemplateException e) {
            e.printStackTrace();
        }
    }

}
