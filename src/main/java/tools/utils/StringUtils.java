/*
 * Reads a whole text file into a String in one of two ways: readFileAsString reads from a
 * file-system path and decodes UTF-8, while readFileFromResourceAsString reads from the class path
 * line by line. Both log the call and return null on an IOException instead of throwing, so
 * callers must check for null.
 */
package tools.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(StringUtils.class);

    public static String readFileAsString(String fileName) {
        LOGGER.info("readFileAsString method has been called.");
        String encoding = "utf-8";
        File file = new File(fileName);
        // A missing file reports length 0, so the buffer is empty and the FileInputStream
        // constructor then raises FileNotFoundException, which ends in null.
        Long filelength = file.length();
        LOGGER.info("filelength={}", filelength);
        byte[] filecontent = new byte[filelength.intValue()];
        try {
            try (FileInputStream fis = new FileInputStream(file)) {
                // The buffer is sized from the file length, and its bytes are decoded as UTF-8
                // after this single read call.
                fis.read(filecontent);
                return new String(filecontent, encoding);
            }
        } catch (FileNotFoundException e) {
            // Both failures are logged at info level with only the exception message, with no
            // stack trace.
            LOGGER.info(e.getMessage());
            return null;
        } catch (IOException e) {
            LOGGER.info(e.getMessage());
            return null;
        }
    }

    /**
     * Reads fileName through the class loader, also from a jar or a path with spaces. A missing
     * resource gives a null stream, and the resulting NullPointerException is not caught. Reading
     * uses the platform default charset. An IOException returns null.
     */
    public static String readFileFromResourceAsString(String fileName) {
        LOGGER.info("readFileFromResourceAsString method has been called.");
        StringBuilder stringBuilder = new StringBuilder();
        InputStream fileInputStream = null;
        BufferedReader reader = null;

        try {
            ClassLoader classLoader = StringUtils.class.getClassLoader();

            fileInputStream = classLoader.getResourceAsStream(fileName);
            reader = new BufferedReader(new InputStreamReader(fileInputStream));
            String line;

            while ((line = reader.readLine()) != null) {
                // readLine strips the line break, so each line gets "\n" back.
                stringBuilder.append(line).append("\n");
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        } finally {
            // Closing the reader also closes the stream it wraps, and fileInputStream.close then
            // runs as well; an error from either close is logged, not thrown.
            try {
                if (reader != null) {
                    reader.close();
                    LOGGER.debug("reader关闭。");
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                    LOGGER.debug("fileInputStream关闭。");
                }
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        // Every line, including the last, ends with "\n", so a resource containing "a\r\nb"
        // returns "a\nb\n"; an empty resource gives "".
        return stringBuilder.toString();
    }
}
