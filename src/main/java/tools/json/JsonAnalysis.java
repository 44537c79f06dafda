/*
 * Walks a dot-separated query through a Jackson tree parsed from a response string to pull out one
 * value, and also builds a result workbook that records expected versus actual values for each
 * test case. The constructor writes a merged title row, each validateResult call appends a block
 * of case name, expected and actual rows and advances the shared row counter, and saveResultExcel
 * adds a merged closing row and writes the file, so calls are meant in that order. validateResult
 * reads its expectations through ParamAnalysis using the path and sheet from the setters, so those
 * must be set first. The public list checks all route to one private helper that compares elements
 * index by index.
 */
package tools.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.testng.Reporter;

import tools.poi.ExcelDataSource;
import tools.poi.ParamAnalysis;

/**
 * 此类用来解析Json格式的返回字符串，根据用户给定的查询语句，返回特定对象的值
 * 此外，还包含了关于Excel相关的实例变量及其处理方法
 * 如果是对List中的字符串进行数值比较的话，调用lessThanExpected、equalToExpected等方法
 * **/
public class JsonAnalysis
{
	/**
	 * Read only by validateResult to build a ParamAnalysis; both stay empty until the setters are
	 * called.
	 */
	private String paramFilePath 	= "";
	private String sheetName 		= "";
	//***************以下是用来操作结果集Excel的对象和方法**************
	private ExcelDataSource edc 	= null;
	/**
	 * Each instance has its own workbook and counts its own rows.
	 */
	private int excelCurrRow	= 0;

	public JsonAnalysis()
	{
		this.edc = new ExcelDataSource(2016);
		edc.createSheet("Result");
		//设置结果Excel中第一行的标题行
		edc.createRowCellValue(excelCurrRow, 0, "接口自动化测试结果集");
		// Arguments are evaluated left to right, so this merges rows 0 and 1 (column arguments 0
		// and 5) and leaves the counter on row 1, the last row used.
		edc.mergeCell(excelCurrRow, ++excelCurrRow, 0, 5);
		edc.setGreyStyleWithoutBorder();
	}

	/**
	 * 本方法就是此类的核心
	 * @param jsonStr	返回字符串
	 * @param queryStr	查询对象语句
	 * @return			查询到的值；元素不存在时返回提示信息
	 */
	//接口返回的报文是标准的Json格式，可以使用Jackson这个JSON解析框架
	public String getSpecificVal(String jsonStr, String queryStr)
	{
		Reporter.log("您输入的查询Json的语句为：" + queryStr, true);
		String key 		= "";
		String value 	= "";
		int indexStart 	= 0;
		int indexEnd 	= 0;
		int count 		= 0;
		// The split is on literal dots, and the loop starts at index 1, so the first segment is
		// never looked up. For "root.data.items[2].name" the parts are root, data, items[2] and
		// name (length 4), and the walk visits data, element 2 of items, then name.
		String[] strGroup	= queryStr.split("\\.");
		int length 			= strGroup.length;
		Reporter.log("length=" + strGroup.length, true);

		ObjectMapper mapper = new ObjectMapper();
		//关闭对非数字数值（如NaN）加引号的功能
		mapper.configure(JsonGenerator.Feature.QUOTE_NON_NUMERIC_NUMBERS, false);
		//这条语句用来避免解析时会出现无法找到未知元素的错误
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		JsonNode node = null;//使用Mapper接口解析返回字符串
		try
		{
			node = mapper.readTree(jsonStr);
			// A query without a dot gives length 1, so the loop never runs and the method returns
			// an empty string.
			for(int i = 1; i < length; i++)
			{
				Reporter.log("第" + i + "个元素为：" + strGroup[i], true);
				// A segment such as "items[2]" gives indexStart 5 and indexEnd 7, so key is
				// "items" and count is 2. A non-numeric index makes parseInt throw
				// NumberFormatException, which the IOException handler does not catch.
				if(strGroup[i].contains("[") || strGroup[i].contains("]"))
				{//判断查询语句中是否包含了中括号"[]"，即是否是对json数组的查询
					indexStart	= strGroup[i].indexOf("[");
					indexEnd	= strGroup[i].indexOf("]");
					// path(key) yields a missing node rather than null when key is absent.
					// get(count) then returns null for a missing node, a non-array or an
					// out-of-range index, and the null check below catches all three.
					key			= strGroup[i].substring(0, indexStart);
					Reporter.log("key is: " + key);
					count		= Integer.parseInt(strGroup[i].substring(indexStart + 1, indexEnd));
					Reporter.log("count is " + count);
					//获得下一个从Json的树结构节点的入口：直接子元素key对应的数组中的第count个元素；不存在时为null
					node		= node.path(key).get(count);
				}
				else
				{
					// get returns null when the field is absent or the current node is not an
					// object.
					node = node.get(strGroup[i]);
				}
				// Stopping here returns a message naming the segment that failed, instead of
				// dereferencing null on the next step.
				if (null == node)
				{
					Reporter.log("元素 " + strGroup[i] + " 不存在。", true);
					value = "元素 " + strGroup[i] + " 不存在。";
					break;
				}
				//如果遍历到了查询语句的结尾，则输出结果
				if(i == length - 1)
				{
					// A value is set only on the last segment. toString renders JSON text, so text
					// nodes come out quoted, and objects and arrays come out as full JSON.
					value = node.toString();
				}
			}
			value = value == null? "" : value;
			//获得此查询语句的结果后，如果结果字符两端为"(双引号)，则剔除这两个字符
			if (value.startsWith("\"") && value.endsWith("\""))
			{
				// Removes only the outer quote pair, so the text node "abc" becomes abc. Numbers,
				// booleans and objects pass through unchanged, and escapes inside the text stay as
				// written.
				value = value.substring(1, value.length() - 1);
			}
			Reporter.log("Value of " + queryStr + " = " + value, true);
		}catch (IOException e){e.printStackTrace(); value = "返回的内容不是合法的JSON。";}
		// After a parse failure the stack trace is printed and a message is returned.
		return value;
	}

	//**********************以下全部都是与Excel相关的方法***********************
	public void setParamFilePath(String path)
	{
		this.paramFilePath = path;
	}
	public String getParamFilePath()
	{
		return paramFilePath;
	}
	public void setSheetName(String sheetName)
	{
		this.sheetName = sheetName;
	}
	public String getSheetName()
	{
		return sheetName;
	}
	/**
	 * rowNum is shifted down by one before the lookup in ParamAnalysis. The validation string
	 * holds comma-separated items of the form key=value, key>number or key<number. The method
	 * returns false if any item fails or its key is absent from actualMap, and true when the
	 * string is null or empty.
	 */
	public boolean validateResult(Map<String, String> actualMap, int rowNum)
	{
		boolean flag = true;
		String expKey = "";
		String expVal = "";
		ParamAnalysis pa = new ParamAnalysis(paramFilePath, sheetName);
		String validationString = pa.getValidationString(rowNum - 1);
		String caseName = pa.getCaseName(rowNum - 1);
		int currCol = 0;
		// Each case gets its own block. The case name and then the keys go on this row, the
		// expected items on the next row, and the actual values on the row after that. Column 0
		// holds the labels.
		excelCurrRow++;
		edc.createRowCellValue(excelCurrRow, currCol, "用例名称：" + caseName);
		edc.createRowCellValue(excelCurrRow + 1, currCol, "期待结果");
		edc.createRowCellValue(excelCurrRow + 2, currCol, "实际结果");
		if(validationString != null && !"".equals(validationString))
		{
			// Splitting on commas means an expected value cannot itself contain a comma. An item
			// that matches none of =, > or < still uses up a column but writes nothing.
			if(validationString.contains(","))
			{
				Reporter.log("Excel中的Validation字段有多对键值对。", true);
				String[] expGroup = validationString.split(",");
				for(String tempStr : expGroup)
				{
					currCol++;
					// "=" is tested before ">" and "<", so an item like "a>=3" takes this branch,
					// with "a>" as its key and 3 as its value. split drops trailing empty strings,
					// so an item such as "a=" throws ArrayIndexOutOfBoundsException at index 1.
					if(tempStr.contains("="))
					{
						expKey = tempStr.split("=")[0].trim();
						expVal = tempStr.split("=")[1].trim();
						edc.createCellValue(excelCurrRow, currCol, expKey);
						edc.createCellValue(excelCurrRow + 1, currCol, tempStr);
						if(actualMap.containsKey(expKey))
						{
							String actualVal = actualMap.get(expKey);
							// The comparison is exact text, so an actual "1.0" fails against an
							// expected "1". This differs from the numeric equality used in
							// listCompare.
							if (actualVal.contentEquals(expVal))
							{
								Reporter.log(expKey + "的实际值与期待值相等，均为: " + actualVal, true);
								edc.createCellValue(excelCurrRow + 2, currCol, expKey + "=" + actualVal);
							}
							else
							{
								Reporter.log(expKey + "的实际值与期待值 不相等, 期待值=" + expVal + ", 实际值=" + actualVal, true);
								edc.createCellValue(excelCurrRow + 2, currCol, expKey + "=" + actualVal);
								edc.setFaultStyle();
								flag = false;
							}
						}
						else
						{
							Reporter.log("您收集的结果集中，不包括 " + expKey + " 这个变量", true);
							edc.createCellValue(excelCurrRow + 2, currCol, expKey + " 的实际值不存在");
							flag = false;
						}
					}
					else if(tempStr.contains(">"))
					{
						expKey = tempStr.split(">")[0].trim();
						expVal = tempStr.split(">")[1].trim();
						edc.createCellValue(excelCurrRow, currCol, expKey);
						edc.createCellValue(excelCurrRow + 1, currCol, tempStr);
						if(actualMap.containsKey(expKey))
						{
							String actualVal = actualMap.get(expKey);
							// Both sides are parsed as doubles, so a non-numeric value throws
							// NumberFormatException out of the method. With "count>3" and an
							// actual value of "5", 5.0 > 3.0 passes.
							if (Double.parseDouble(actualVal) > Double.parseDouble(expVal))
							{
								Reporter.log(expKey + "的实际值 " + actualVal +" > 期待值 " + expVal, true);
								edc.createCellValue(excelCurrRow + 2, currCol, expKey + "=" + actualVal);
							}
							else
							{
								Reporter.log(expKey + "的实际值=" + actualVal + " 并不大于 期待值=" + expVal, true);
								edc.createCellValue(excelCurrRow + 2, currCol, expKey + "=" + actualVal);
								edc.setFaultStyle();
								flag = false;
							}
						}
						else
						{
							Reporter.log("您收集的结果集中，不包括 " + expKey + " 这个变量", true);
							edc.createCellValue(excelCurrRow + 2, currCol, expKey + " 的实际值不存在");
							flag = false;
						}
					}
					else if(tempStr.contains("<"))
					{
						expKey = tempStr.split("<")[0].trim();
						expVal = tempStr.split("<")[1].trim();
						edc.createCellValue(excelCurrRow, currCol, expKey);
						edc.createCellValue(excelCurrRow + 1, currCol, tempStr);
						if(actualMap.containsKey(expKey))
						{
							String actualVal = actualMap.get(expKey);
							// Mirrors the ">" branch: with "cost<10" and an actual value of "12",
							// the item fails and flag becomes false.
							if (Double.parseDouble(actualVal) < Double.parseDouble(expVal))
							{
								Reporter.log(expKey + "的实际值 " + actualVal +" < 期待值 " + expVal, true);
								edc.createCellValue(excelCurrRow + 2, currCol, expKey + "=" + actualVal);
							}
							else
							{
								Reporter.log(expKey + "的实际值=" + actualVal + " 并不小于 期待值=" + expVal, true);
								edc.createCellValue(excelCurrRow + 2, currCol, expKey + "=" + actualVal);
								edc.setFaultStyle();
								flag = false;
							}
						}
						else
						{
							Reporter.log("您收集的结果集中，不包括 " + expKey + " 这个变量", true);
							edc.createCellValue(excelCurrRow + 2, currCol, expKey + " 的实际值不存在");
							flag = false;
						}
					}
				}
			}
			else
			{
				// Handles the same three forms as the loop above for one item, always in column 1.
				Reporter.log("Excel中的Validation字段只有一对键值对。", true);
				currCol++;
				if(validationString.contains("="))
				{
					expKey = validationString.split("=")[0].trim();
					expVal = validationString.split("=")[1].trim();
					edc.createCellValue(excelCurrRow, currCol, expKey);
					edc.createCellValue(excelCurrRow + 1, currCol, validationString);
					if(actualMap.containsKey(expKey))
					{
						String actualVal = actualMap.get(expKey);
						if (actualVal.contentEquals(expVal))
						{
							Reporter.log(expKey + "的实际值与期待值相等，均为: " + actualVal, true);
							edc.createCellValue(excelCurrRow + 2, currCol, expKey + "=" + actualVal);
						}
						else
						{
							Reporter.log(expKey + "的实际值与期待值 不相等, 期待值=" + expVal + ", 实际值=" + actualVal, true);
							edc.createCellValue(excelCurrRow + 2, currCol, expKey + "=" + actualVal);
							edc.setFaultStyle();
							flag = false;
						}
					}
					else
					{
						Reporter.log("您收集的结果集中，不包括 " + expKey + " 这个变量", true);
						edc.createCellValue(excelCurrRow + 2, currCol, expKey + " 的实际值不存在");
						flag = false;
					}
				}
				else if(validationString.contains(">"))
				{
					expKey = validationString.split(">")[0].trim();
					expVal = validationString.split(">")[1].trim();
					edc.createCellValue(excelCurrRow, currCol, expKey);
					edc.createCellValue(excelCurrRow + 1, currCol, validationString);
					if(actualMap.containsKey(expKey))
					{
						String actualVal = actualMap.get(expKey);
						if (Double.parseDouble(actualVal) > Double.parseDouble(expVal))
						{
							Reporter.log(expKey + "的实际值 " + actualVal +" > 期待值 " + expVal, true);
							edc.createCellValue(excelCurrRow + 2, currCol, expKey + "=" + actualVal);
						}
						else
						{
							Reporter.log(expKey + "的实际值=" + actualVal + " 并不大于 期待值=" + expVal, true);
							edc.createCellValue(excelCurrRow + 2, currCol, expKey + "=" + actualVal);
							edc.setFaultStyle();
							flag = false;
						}
					}
					else
					{
						Reporter.log("您收集的结果集中，不包括 " + expKey + " 这个变量", true);
						edc.createCellValue(excelCurrRow + 2, currCol, expKey + " 的实际值不存在");
						flag = false;
					}
				}
				else if(validationString.contains("<"))
				{
					expKey = validationString.split("<")[0].trim();
					expVal = validationString.split("<")[1].trim();
					edc.createCellValue(excelCurrRow, currCol, expKey);
					edc.createCellValue(excelCurrRow + 1, currCol, validationString);
					if(actualMap.containsKey(expKey))
					{
						String actualVal = actualMap.get(expKey);
						if (Double.parseDouble(actualVal) < Double.parseDouble(expVal))
						{
							Reporter.log(expKey + "的实际值 " + actualVal +" < 期待值 " + expVal, true);
							edc.createCellValue(excelCurrRow + 2, currCol, expKey + "=" + actualVal);
						}
						else
						{
							Reporter.log(expKey + "的实际值=" + actualVal + " 并不小于 期待值=" + expVal, true);
							edc.createCellValue(excelCurrRow + 2, currCol, expKey + "=" + actualVal);
							edc.setFaultStyle();
							flag = false;
						}
					}
					else
					{
						Reporter.log("您收集的结果集中，不包括 " + expKey + " 这个变量", true);
						edc.createCellValue(excelCurrRow + 2, currCol, expKey + " 的实际值不存在");
						flag = false;
					}
				}
			}
		}
		else
		{
			Reporter.log("参数Exceel表中的判断结果字段（Validation）的值为空。", true);
		}
		// Tracing from the constructor: the counter is 1, the first case uses rows 2 to 4, and the
		// counter becomes 5. The next call increments to 6, so one blank row separates the blocks.
		excelCurrRow += 3;//设置行数，为了以后进行取值
		return flag;
	}
	public void saveResultExcel(String path)
	{
		// The footer starts one row below the counter and spans two rows. With the counter at 5,
		// it merges rows 6 and 7.
		excelCurrRow++;
		edc.createRowCellValue(excelCurrRow, 0, "此自动化工具最终解释权归张三所有！");
		edc.mergeCell(excelCurrRow, ++excelCurrRow, 0, 5);
		edc.setGreyStyleWithoutBorder();
		// 直接在结果集Excel表中的内容写到本地的Excel表格中
		edc.saveExcel(path + "_" + getDateTime() + ".xlsx");
	}
	/**
	 * Builds a new formatter on each call and formats the current time in the default time zone.
	 * The pattern uses dots and an underscore instead of colons and spaces, so the result can be
	 * used in a file name.
	 */
	public static String getDateTime()
	{
		//用于格式化时间
		SimpleDateFormat sdf 	= new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
		long times 				= System.currentTimeMillis();
		Reporter.log("Time is " + times, true);
		Date date 				= new Date(times);
		String currTime 		= sdf.format(date);
		Reporter.log("currTime is " + currTime, true);
		return currTime;
	}
	/**
	 * 判断actualList中的值是否均小于expectedList中对应位置的值
	 * @param actualList		实际值
	 * @param expectedList		期待值
	 * @return					若测试符合要求，返回true；反之，返回false
	 */
	public boolean lessThanExpected(List<String> actualList, List<String> expectedList)
	{
		return listCompare(actualList, "<", expectedList);
	}
	/**
	 * Each public comparison only picks an operator for listCompare. All of them return false when
	 * the lists differ in size.
	 */
	public boolean lessEqualToExpected(List<String> actualList, List<String> expectedList)
	{
		return listCompare(actualList, "<=", expectedList);
	}
	public boolean equalToExpected(List<String> actualList, List<String> expectedList)
	{
		return listCompare(actualList, "==", expectedList);
	}
	public boolean greaterThanExpected(List<String> actualList, List<String> expectedList)
	{
		return listCompare(actualList, ">", expectedList);
	}
	public boolean greaterEqualToExpected(List<String> actualList, List<String> expectedList)
	{
		return listCompare(actualList, ">=", expectedList);
	}
	/**
	 * Visits every index even after a failure, so each mismatch is logged. Two empty lists pass,
	 * and any non-numeric element reached by a parse throws NumberFormatException.
	 */
	private boolean listCompare(List<String> actualList, String manner, List<String> expectedList)
	{
		boolean flag = true;
		double actualVal = 0;
		double expectedVal = 0;
		int size = actualList.size();
		if (size == expectedList.size())
		{
			if("==".contentEquals(manner))
			{
				for(int i=0; i<size; i++)
				{
					// Identical text passes without parsing, so equal non-numeric strings are
					// accepted. Otherwise both sides are parsed, and BigDecimal.valueOf goes
					// through Double.toString: "1" and "1.00" both become 1.0 and compare equal.
					if(actualList.get(i).contentEquals(expectedList.get(i)))
					{
						Reporter.log("[正确]：实际值=" + actualList.get(i) + " 等于 期待值=" + expectedList.get(i), true);
						continue;
					}
					else
					{
						actualVal = Double.parseDouble(actualList.get(i));
						expectedVal = Double.parseDouble(expectedList.get(i));
						if(BigDecimal.valueOf(actualVal).equals(BigDecimal.valueOf(expectedVal)))
						{//采用BigDecimal.valueOf()比较两个数值是否相等
							Reporter.log("[正确]：实际值=" + actualVal + " 等于 期待值=" + expectedVal, true);
							continue;
						}
						else
						{
							Reporter.log("[错误]：实际值=" + actualList.get(i) + " 不等于 期待值=" + expectedList.get(i), true);
							flag = false;
						}
					}
				}
			}
			else if(">".contentEquals(manner))
			{
				for(int i=0; i<size; i++)
				{
					actualVal = Double.parseDouble(actualList.get(i));
					expectedVal = Double.parseDouble(expectedList.get(i));
					// Passes when the actual value is neither smaller than nor equal to the
					// expected one. For example, 3.5 against 3 passes, while 3 against 3 fails.
					if(!(actualVal < expectedVal) && (!BigDecimal.valueOf(actualVal).equals(BigDecimal.valueOf(expectedVal))))
					{
						Reporter.log("[正确]：实际值=" + actualVal + " 大于 期待值=" + expectedVal, true);
						continue;
					}
					else
					{
						Reporter.log("[错误]：实际值=" + actualVal + " 小于等于 期待值=" + expectedVal, true);
						flag = false;
					}
				}
			}
			else if(">=".contentEquals(manner))
			{
				for(int i=0; i<size; i++)
				{
					actualVal = Double.parseDouble(actualList.get(i));
					expectedVal = Double.parseDouble(expectedList.get(i));
					// Fails only when the actual value is strictly smaller, so equal values pass.
					if(actualVal < expectedVal)
					{
						Reporter.log("[错误]：实际值=" + actualVal + " 小于 期待值=" + expectedVal, true);
						flag = false;
					}
					else
					{
						Reporter.log("[正确]：实际值=" + actualVal + " 大于等于 期待值=" + expectedVal, true);
					}
				}
			}
			else if("<".contentEquals(manner))
			{
				for(int i=0; i<size; i++)
				{
					actualVal = Double.parseDouble(actualList.get(i));
					expectedVal = Double.parseDouble(expectedList.get(i));
					// Mirror of the ">" branch: 2 against 3 passes, while 3 against 3 and 4
					// against 3 fail.
					if(!(actualVal > expectedVal) && (!BigDecimal.valueOf(actualVal).equals(BigDecimal.valueOf(expectedVal))))
					{
						Reporter.log("[正确]：实际值=" + actualVal + " 小于 期待值=" + expectedVal, true);
						continue;
					}
					else
					{
						Reporter.log("[错误]：实际值=" + actualVal + " 大于等于 期待值=" + expectedVal, true);
						flag = false;
					}
				}
			}
			else if("<=".contentEquals(manner))
			{
				for(int i=0; i<size; i++)
				{
					actualVal = Double.parseDouble(actualList.get(i));
					expectedVal = Double.parseDouble(expectedList.get(i));
					// Fails only when the actual value is strictly larger, so equal values pass.
					if(actualVal > expectedVal)
					{
						Reporter.log("[错误]：实际值=" + actualVal + " 大于 期待值=" + expectedVal, true);
						flag = false;
					}
					else
					{
						Reporter.log("[正确]：实际值=" + actualVal + " 小于等于 期待值=" + expectedVal, true);
					}
				}
			}
			else
			{
				// An unrecognised operator is only logged, and flag stays true.
				Reporter.log("您输入的比较符号（manner变量）不合法。", true);
			}
		}
		else
		{
			Reporter.log("您给入的实际值Map和预期值Map，所含的键值对个数:不相等。");
			// Lists of different sizes fail at once, without any element being compared.
			flag = false;
		}
		return flag;
	}
}
