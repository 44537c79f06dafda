/*
 * Covers JsonAnalysis: path lookups in a JSON string, validation of actual values against
 * conditions read from a workbook row, the Result workbook those validations produce, and
 * element-wise numeric list comparisons. The validation test writes the case sheet with
 * RestClientTest.writeSheet, points JsonAnalysis at it, validates three rows, and then saves and
 * reopens the result file.
 */
package tools.json;

import com.api.RestClientTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.testng.Assert;
import org.testng.annotations.Test;


public class JsonAnalysisTest {
    /**
     * Response with a nested array, so paths can step through data.items by index.
     */
    private static final String JSON = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"items\":[{\"id\":11},{\"id\":22}]}}";

    @Test
    public void specificValues() {
        JsonAnalysis ja = new JsonAnalysis();
        // Paths start at root and step by key, with [n] picking an array element counted from
        // zero; every value, numbers included, comes back as a string.
        Assert.assertEquals(ja.getSpecificVal(JSON, "root.msg"), "ok");
        Assert.assertEquals(ja.getSpecificVal(JSON, "root.data.items[1].id"), "22");
        Assert.assertEquals(ja.getSpecificVal(JSON, "root.code"), "0");
        // A missing step yields a message naming that step instead of null.
        Assert.assertEquals(ja.getSpecificVal(JSON, "root.nothing.id"), "元素 nothing 不存在。");
    }

    @Test
    public void arrayStepTakesTheDirectChild() {
        JsonAnalysis ja = new JsonAnalysis();
        // An items array also exists deeper, under summary; the expected "8" shows items[1] is
        // read from data's own items.
        String json = "{\"data\":{\"summary\":{\"items\":[{\"id\":1}]},\"items\":[{\"id\":7},{\"id\":8}]}}";
        Assert.assertEquals(ja.getSpecificVal(json, "root.data.items[1].id"), "8");
        // A missing array key is reported with its index.
        Assert.assertEquals(ja.getSpecificVal(json, "root.data.orders[0].id"), "元素 orders[0] 不存在。");
    }

    @Test
    public void validationIsWrittenToResultSheet() throws IOException {
        File dir = Files.createTempDirectory("validate").toFile();
        String sheetPath = new File(dir, "cases.xlsx").getPath();
        // A header row and then three cases; each validation cell holds comma-separated conditions
        // using =, > and <.
        String[][] rows = {
                {"caseName", "host", "uri", "method", "validation", "json"},
                {"passCase", "h", "/u", "GET", "code=0, count>3, cost<10.5", ""},
                {"failCase", "h", "/u", "GET", "code=1", ""},
                {"missingKey", "h", "/u", "GET", "total>1", ""},
        };
        RestClientTest.writeSheet(sheetPath, "cases", rows);

        Map<String, String> actual = new HashMap<>();
        actual.put("code", "0");
        actual.put("count", "4");
        actual.put("cost", "10.4");
        JsonAnalysis ja = new JsonAnalysis();
        ja.setParamFilePath(sheetPath);
        ja.setSheetName("cases");
        // Sheet rows count from 1 with the header at 1, so row 2 is passCase: code 0, count 4 > 3
        // and cost 10.4 < 10.5 all hold.
        Assert.assertTrue(ja.validateResult(actual, 2));
        // Row 3, failCase, expects code 1 but the actual code is 0.
        Assert.assertFalse(ja.validateResult(actual, 3));
        // Row 4 needs total, which is absent from the actual map.
        Assert.assertFalse(ja.validateResult(actual, 4));
        actual.put("count", "3");
        // With count at 3, count>3 no longer holds for row 2.
        Assert.assertFalse(ja.validateResult(actual, 2));

        // The path is used as a prefix; the test expects exactly one result_*.xlsx file in the
        // directory.
        ja.saveResultExcel(new File(dir, "result").getPath());
        File[] results = dir.listFiles((d, name) -> name.startsWith("result_") && name.endsWith(".xlsx"));
        Assert.assertEquals(results.length, 1);
        try (FileInputStream in = new FileInputStream(results[0]); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheet("Result");
            int failRow = -1;
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                // Finds the row whose first cell holds failCase's title label.
                if (sheet.getRow(r) != null && "用例名称：failCase".equals(sheet.getRow(r).getCell(0).getStringCellValue())) {
                    failRow = r;
                }
            }
            Assert.assertTrue(failRow > 0);
            // Below the title, the next row holds the expected condition in column 1 and the row
            // after it the actual value, in red font because they differ.
            Assert.assertEquals(sheet.getRow(failRow + 1).getCell(1).getStringCellValue(), "code=1");
            Assert.assertEquals(sheet.getRow(failRow + 2).getCell(1).getStringCellValue(), "code=0");
            short color = wb.getFontAt(sheet.getRow(failRow + 2).getCell(1).getCellStyle().getFontIndex()).getColor();
            Assert.assertEquals(color, IndexedColors.RED.getIndex());
            // The message that total has no actual value sits six rows below failCase's title,
            // which pins the row layout of each case block.
            Assert.assertEquals(sheet.getRow(failRow + 6).getCell(1).getStringCellValue(), "total 的实际值不存在");
        }
    }

    @Test
    public void listComparisons() {
        JsonAnalysis ja = new JsonAnalysis();
        List<String> actual = Arrays.asList("1", "2.0", "3");
        // Values compare as numbers, so 1 equals 1.00 and 2.0 equals 2.
        Assert.assertTrue(ja.equalToExpected(actual, Arrays.asList("1.00", "2", "3")));
        Assert.assertFalse(ja.equalToExpected(actual, Arrays.asList("1", "2", "4")));
        // Every pair must satisfy the relation: 1<2, 2.0<3 and 3<4. A single failing pair, such as
        // 2.0<2, makes the result false.
        Assert.assertTrue(ja.lessThanExpected(actual, Arrays.asList("2", "3", "4")));
        Assert.assertFalse(ja.lessThanExpected(actual, Arrays.asList("2", "2", "4")));
        Assert.assertTrue(ja.lessEqualToExpected(actual, Arrays.asList("1", "2", "3")));
        // 2.0 <= 1.9 fails for the second pair.
        Assert.assertFalse(ja.lessEqualToExpected(actual, Arrays.asList("1", "1.9", "3")));
        Assert.assertTrue(ja.greaterThanExpected(actual, Arrays.asList("0", "1", "2")));
        Assert.assertFalse(ja.greaterThanExpected(actual, Arrays.asList("0", "2", "2")));
        Assert.assertTrue(ja.greaterEqualToExpected(actual, Arrays.asList("1", "2", "3")));
        Assert.assertFalse(ja.greaterEqualToExpected(actual, Arrays.asList("1", "2", "3.1")));
        // Lists of different lengths fail.
        Assert.assertFalse(ja.lessThanExpected(Arrays.asList("1", "2"), Arrays.asList("5")));
    }
}
