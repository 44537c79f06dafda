/*
 * Checks that AutoComparation collects key names from a JSON file and reports the sheet field
 * names absent from them. The JSON file and a one-column workbook are both written into a temp
 * directory.
 */
package tools.json;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.testng.Assert;
import org.testng.annotations.Test;

import tools.poi.ExcelDataSource;

public class AutoComparationTest {

    @Test
    public void sheetFieldsMissingFromJson() throws Exception {
        File dir = Files.createTempDirectory("compare").toFile();
        File json = new File(dir, "resp.json");
        Files.write(json.toPath(), ("{\"userId\":1,\"profile\":{\"name\":\"a\",\"tags\":[{\"tagId\":1},{\"tagId\":2}]},"
                + "\"repayRecordsIn24Months\":[{\"x\":1}],\"empty\":[],\"memo\":null,\"ids\":[1,2]}").getBytes(StandardCharsets.UTF_8));
        // Keys whose values are objects or object arrays (profile, tags) are left out while their
        // inner keys appear; repayRecordsIn24Months is kept but its inner x is not, and the empty
        // array is dropped. Sets are compared, so order does not matter.
        Assert.assertEquals(new HashSet<>(AutoComparation.countVariableFromJson(json.getPath())),
                new HashSet<>(Arrays.asList("userId", "name", "tagId", "repayRecordsIn24Months", "memo", "ids")));

        ExcelDataSource edc = new ExcelDataSource(2016);
        edc.createSheet("fields");
        String[] names = {"USERID", "Name", "tagId", "missingField", "x"};
        for (int i = 0; i < names.length; i++) {
            // Writes each name into column 0 of row i.
            edc.createRowCellValue(i, 0, names[i]);
        }
        String xlsx = new File(dir, "fields.xlsx").getPath();
        edc.saveExcel(xlsx);
        // USERID and Name match userId and name regardless of case, so only missingField and x are
        // reported, in sheet order.
        Assert.assertEquals(AutoComparation.compareVariables(xlsx, "fields", json.getPath()),
                Arrays.asList("missingField", "x"));
    }
}
