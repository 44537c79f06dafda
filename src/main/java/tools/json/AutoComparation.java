/*
 * Checks a spreadsheet's list of field names against the keys that occur anywhere in a JSON file.
 * countVariableFromJson parses the file with fastjson and has getValue collect leaf keys,
 * deduplicated, in first-seen order. compareVariables lowercases those keys and returns every
 * first-column cell with no case-insensitive match. setKeyValueToList walks the same structure but
 * collects key=value strings instead, and diagnostic output goes to stdout.
 */
package tools.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.poi.ExcelDataSource;
import tools.utils.StringUtils;

public class AutoComparation {
    private static final Logger LOGGER = LoggerFactory.getLogger(AutoComparation.class);

    /**
     * 对比Excel整理的每个字段（第一列）与JSON中是否包含，忽略大小写。
     *
     * @return JSON中没有找到的变量名列表
     */
    public static List<String> compareVariables(String excelFilePath, String sheetName, String jsonFilePath) {
        ExcelDataSource edc = new ExcelDataSource(excelFilePath, sheetName);
        int totalRow = edc.excelGetRows();
        System.out.println("Excel行数：" + totalRow);
        List<String> actualList = countVariableFromJson(jsonFilePath);
        // Lowercasing both sides makes the match case-insensitive. For example, the cell "UserId"
        // is satisfied by the JSON key "userid".
        List<String> ignoreCaseActualList = actualList.stream().map(String::toLowerCase).collect(Collectors.toList());
        System.out.println("小写变量列表：" + ignoreCaseActualList);

        List<String> notFoundList = new ArrayList<>();
        // Rows are read from index 0, so whatever sits in column 0 of the first row is compared
        // like any field name.
        for (int i = 0; i < totalRow; i++) {
            if (!ignoreCaseActualList.contains(edc.getCellData(i, 0).toLowerCase())) {
                // The original cell text is stored rather than the lowercased form. A name that is
                // missing and repeated in the sheet appears once per row.
                notFoundList.add(edc.getCellData(i, 0));
            }
        }
        System.out.println("下方共" + notFoundList.size() + "个变量名没有找到：");
        return notFoundList;
    }

    public static List<String> countVariableFromJson(String filePath) {
        List<String> variableList = new ArrayList<>();
        // parseObject requires the text's top-level value to be a JSON object.
        JSONObject jsonObject = JSON.parseObject(StringUtils.readFileAsString(filePath));
        // This counts only the top-level keys, so it can differ from the size of variableList,
        // which includes nested leaves.
        int size = jsonObject.size();
        System.out.println("size = " + size);

        getValue(jsonObject, variableList);
        System.out.println("JSON串中一共有 "+ variableList.size() +" 个去重复变量: ");
        System.out.println(variableList);
        return variableList;
    }

    /**
     * Descends into nested objects and into each element of arrays of objects. The
     * repayRecordsIn24Months array and arrays of plain values are not expanded and are recorded like
     * a plain field. An empty array adds nothing, not even its key. A null value is recorded as a leaf.
     */
    public static void getValue(JSONObject jsonObject, List<String> list) {
        for(Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            // The key of a nested object is not recorded itself; only the keys beneath it are. For
            // example, {"a":{"b":1}} contributes just "b".
            if(entry.getValue() instanceof JSONObject){
                System.out.print(entry.getKey() + " : ");
                System.out.println(jsonObject.getJSONObject(entry.getKey()));
                getValue(jsonObject.getJSONObject(entry.getKey()), list);
            } else if(entry.getValue() instanceof JSONArray && !"repayRecordsIn24Months".contentEquals(entry.getKey())
                    && ((JSONArray) entry.getValue()).stream().allMatch(JSONObject.class::isInstance)) {
                System.out.print(entry.getKey() + " : ");
                System.out.println("JSONArray: " + jsonObject.getJSONArray(entry.getKey()));
                JSONArray jsonArray = jsonObject.getJSONArray(entry.getKey());
                // Each element is recursed into with the same list, so keys shared by several
                // array elements are added once.
                List<JSONObject> javaList = jsonArray.toJavaList(JSONObject.class);
                for(JSONObject jsonObjectTemp : javaList) {
                    getValue(jsonObjectTemp, list);
                }
            } else {
                // 防止字段重复多次，单独取出来; repayRecordsIn24Months 数组不展开，按普通字段处理
                if (!list.contains(entry.getKey())) {
                    // Because the check is by name only, the same key at different depths
                    // collapses into a single entry, for example "id" at the root and "id" inside
                    // an array element.
                    list.add(entry.getKey());
                }
            }
        }
    }

    /**
     * The traversal rules match getValue, but leaves are recorded with their values. Nested
     * objects and object arrays are flattened into the caller's list.
     */
    public static void setKeyValueToList(JSONObject jsonObject, List<String> list) {
        for(Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            if(entry.getValue() instanceof JSONObject){
                System.out.print(entry.getKey() + " : ");
                System.out.println(jsonObject.getJSONObject(entry.getKey()));
                setKeyValueToList(jsonObject.getJSONObject(entry.getKey()), list);
            } else if(entry.getValue() instanceof JSONArray && !"repayRecordsIn24Months".contentEquals(entry.getKey())
                    && ((JSONArray) entry.getValue()).stream().allMatch(JSONObject.class::isInstance)) {
                System.out.print(entry.getKey() + " : ");
                System.out.println("JSONArray: " + jsonObject.getJSONArray(entry.getKey()));
                JSONArray jsonArray = jsonObject.getJSONArray(entry.getKey());
                List<JSONObject> javaList = jsonArray.toJavaList(JSONObject.class);
                for(JSONObject jsonObjectTemp : javaList) {
                    setKeyValueToList(jsonObjectTemp, list);
                }
            } else {
                // 以 key=value 形式记录，例如 userAuthStatus=13
                list.add(entry.getKey() + "=" + entry.getValue());
            }
        }
    }

}
