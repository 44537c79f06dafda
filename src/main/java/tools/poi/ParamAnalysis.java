/*
 * Reads one test case per row of an Excel parameter sheet through ExcelDataSource and returns its
 * fixed columns and its header-named parameter columns, logging each value through TestNG
 * Reporter. The constructor caches the row count and the width of header row 0. The per-row
 * getters, apart from getValidationString, return an empty string for rows at or past that count.
 * Columns 0 to 5 hold case name, host, URI, method, validation string and JSON body. Columns from
 * the configured INITIATE_COLUMN_INDEX onward are parameters named by their header cell.
 * setNewParam writes a value back, may append a header column, and saves the workbook to the path
 * it was opened from.
 */
package tools.poi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.testng.Reporter;

import tools.config.SystemConfig;

public class ParamAnalysis {
	private ExcelDataSource edc =null;
    /**
     * Row count read once at construction; any row index at or above it is treated as out of
     * range.
     */
    private int totalRow = 0;	
    /**
     * Width of header row 0; the parameter scans stop before it, and setNewParam raises it by one
     * after appending a column so later scans include that column.
     */
    private int totalCol = 0;
    /**
     * Kept so setNewParam can save the workbook back to the same file it was read from.
     */
    private String paramFilePath = "";
    
    /**
     * 初始化excel文档，以及参数sheet
     * @param paramFilePath：excel文档path
     * @param sheetName：参数sheet name
     */
    public ParamAnalysis(String paramFilePath, String sheetName){
        // The sheet is opened first because the counts below are read from it; the column count
        // comes from row 0, the header row.
        edc = new ExcelDataSource(paramFilePath, sheetName);
        this.paramFilePath = paramFilePath;
        totalRow = edc.excelGetRows();
        totalCol = edc.excelGetCols(0);
        Reporter.log("Total Rows = " + totalRow, true);
        Reporter.log("Total Cols = " + totalCol, true);
    }
    
    /**
     * 判断第rowNum行的caseName是什么
     * @param rowNum
     */
    public String getCaseName(int rowNum){
    	// Stays empty when rowNum is not below totalRow, so a row past the end yields an empty
    	// string instead of a cell read.
    	String casename = "";
    	
    	if(rowNum < totalRow){
    		casename = edc.getCellData(rowNum, 0);
    		Reporter.log("casename is: " + casename, true);
    	}else{
    		Reporter.log("您输入的行数已经超出范围。", true);
    	}
    	
    	return casename;    	
    }
    
    /**
     * 判断第rowNum行的hostname是什么
     * @param rowNum
     */
    public String getHostName(int rowNum){
    	String hostname = "";    	
    	if(rowNum < totalRow){
    		hostname = edc.getCellData(rowNum, 1);
    		Reporter.log("hostname is: " + hostname, true);
    	}else{
    		Reporter.log("您输入的行数已经超出范围。", true);
    	}
    	return hostname;
    }
    
    /**
     * 判断第rowNum行的uri是什么
     * @param rowNum
     */
    public String getUri(int rowNum){
    	String uri = "";    	
    	if(rowNum < totalRow){
    		uri = edc.getCellData(rowNum, 2);
    		Reporter.log("uri is: " + uri, true);
    	}else{
    		Reporter.log("您输入的行数已经超出范围。", true);
    	}    	
    	return uri;
    }
    
    /**
     * 判断第rowNum行的method是什么
     * @param rowNum
     */
    public String getMethod(int rowNum){
    	String method = "";    	
    	if(rowNum < totalRow){
    		method = edc.getCellData(rowNum, 3);
    		Reporter.log("method is: " + method, true);
    	}else{
    		Reporter.log("您输入的行数已经超出范围。", true);
    	}    	
    	return method;
    }
    
    /**
     * 判断第rowNum行的json格式的请求body体是什么（返回Excel中原始数据）
     * @param rowNum
     */
    public String getJsonParam(int rowNum){
    	String jsonParam = "";
    	
    	if(rowNum < totalRow){
    		// Column 5 holds the raw JSON body, returned as the cell text without parsing.
    		jsonParam = edc.getCellData(rowNum, 5);
    		Reporter.log("JSON Param is: \n" + jsonParam, true);
    	}else{
    		Reporter.log("您输入的行数已经超出范围。", true);
    	}
    	
    	return jsonParam;
    }
    
    /**
     * 判断第rowNum行有多少个基本参数，并读取之
     * @param rowNum
     */
    public List<NameValuePair> getParamList(int rowNum){
    	int count = 0;
    	// Width of this particular row, used only in the log; the scan below is bounded by the
    	// header width totalCol instead.
    	int colNum = edc.excelGetCols(rowNum);
    	Reporter.log("第" + (rowNum + 1) + "行一共有" + colNum + "列。", true);
    	
    	List<NameValuePair> params = new ArrayList<NameValuePair>();    	
    	String currKey = "";
    	String currVal = "";
    	// Parameter columns start at this configured index; parseInt throws NumberFormatException
    	// if the setting is not an integer.
    	int INITIATE_COLUMN_INDEX = Integer.parseInt(SystemConfig.getConfigInfomation("INITIATE_COLUMN_INDEX"));
    	
    	if(rowNum < totalRow){
    		for (int i = INITIATE_COLUMN_INDEX; i < totalCol; i++) {
        		// The key comes from header row 0 and the value from the same column of rowNum, so
        		// the header names the parameter for every row.
        		currKey = this.edc.getCellData(0, i);
        		currVal = this.edc.getCellData(rowNum, i);
        		// Blank cells are skipped: headers a, b, c with row values 1, empty, 3 yield [a=1,
        		// c=3].
        		if(currVal != null && !"".equals(currVal)){
            		count++;
            		params.add(new BasicNameValuePair(currKey, currVal));	
                }
        	}
    		
    		Reporter.log("参数列表为：" + params, true);
    	}else{
    		Reporter.log("您输入的行数已经超出范围。", true);
    	}
    	
    	Reporter.log("第" + (rowNum + 1) + "行一共有" + count + "个基本参数。", true);
    	
    	return params;
    }
    
    
    
    
    /**
     * 设置新的值
     * @param rowNum
     * @param name
     * @param value
     */
	public void setNewParam(int rowNum, String name, String value){
		String currKey = "";
		boolean flag = false;
    	
    	if(rowNum < totalRow){
    		int INITIATE_COLUMN_INDEX = Integer.parseInt(SystemConfig.getConfigInfomation("INITIATE_COLUMN_INDEX"));
    		
    		// The loop starts at column 5, so a sheet without parameter columns still gets one; only
    		// parameter columns match, and the name comparison is case-sensitive.
    		for (int i = 5; i < totalCol; i++) {
        		currKey = this.edc.getCellData(0, i);
        		// A header matches only in a parameter column; the cell is created when the row
        		// has none there, otherwise overwritten, and the loop stops at the first match.
        		if(i >= INITIATE_COLUMN_INDEX && name.contentEquals(currKey)){
        			if(edc.excelGetCell(rowNum, i) == null){
        				edc.createCellValue(rowNum, i, value);
        			}else{
        				edc.setCellValue(rowNum, i, value);
        			}
        			
        			Reporter.log("您在第" + (rowNum + 1) + "行，" + (i + 1) + "列，新设置的参数对为：" + name + "=" + value, true);
        			break;
        		}else if(i == (totalCol - 1)){
        			edc.createCellValue(0, totalCol, name);	
        			edc.createCellValue(rowNum, totalCol, value);
        			Reporter.log("您在第" + (rowNum + 1) + "行，新增第" + (totalCol + 1) + "列，新设置的参数对为：" + name + "=" + value, true);
        			flag = true;
        		}
        	}
    	}else{
    		Reporter.log("您输入的行数已经超出范围。", true);
    	} 
    	
    	// totalCol grows only after the loop, so the bound stays fixed during the scan while later
    	// scans include the appended column.
    	if(flag == true){
    		totalCol++;
    	}
    	
    	
    	// The save runs whether or not anything was written, including when rowNum was out of
    	// range.
    	edc.saveExcel(paramFilePath);
    	Reporter.log("您的参数Excel动态添加变量参数后保存成功。", true);	   	
    }
    
    /**
     * 得到第rowNum行的验证字符串
     * @param rowNum
     */
    public String getValidationString(int rowNum){  	
    	return edc.getCellData(rowNum, 4);    	
    }
    
    
    /**
     * 得到Excel数据源
     */
    public  ExcelDataSource getEdc(){
    	// Hands out the same data source this object writes and saves, so changes made through it
    	// reach the same workbook.
    	return edc;    	
    }
    
    /**
     * 得到Excel数据源中，指定行、列的拥有指定字段名的单元格的值
     * @param rowNum: 行号
     * @param fieldName: 列字段名
     */
    public String getCellValueByName(int rowNum, String fieldName){
    	String currKey = "";
    	String value = "";	    	
    	if(rowNum < totalRow){
    		int INITIATE_COLUMN_INDEX = Integer.parseInt(SystemConfig.getConfigInfomation("INITIATE_COLUMN_INDEX"));
    		
    		for (int i = INITIATE_COLUMN_INDEX; i < totalCol; i++) {
        		currKey = this.edc.getCellData(0, i);
        		// Unlike setNewParam, this header comparison ignores case.
        		if(fieldName.toLowerCase().contentEquals(currKey.toLowerCase())){
        			Reporter.log("您指定的" + fieldName + "字段在Excel数据源中的第" + (i + 1) + "列。", true);
        			
        			// A missing cell returns the empty string without reading it.
        			if(edc.excelGetCell(rowNum, i) == null){
        				Reporter.log("您指定的第" + (rowNum + 1) + "行，第" + (i + 1) + "列 的值为空值。", true);
        				return value;
        			}
        				
        			value = edc.getCellData(rowNum, i);
        			Reporter.log("您指定的第" + (rowNum + 1) + "行，第" + (i + 1) + "列 的值为: " + value, true);
        			return value;   			
        		}else if(i == (totalCol - 1)){
        			Reporter.log("您所要获取的" + fieldName + "字段在Excel数据源中不存在。", true);
        		}
        	}
    	}else{
    		Reporter.log("您输入的行数已经超出范围。", true);
    	} 
    	
    	return value;
    }
    
    
    /**
     * Walks data rows from 1, skipping header row 0, and logs each row's case name, host, URI and
     * parameters; the returned values are discarded.
     */
    public void test(){
    	int i = 0;
    	
    	for (i = 1; i < totalRow; i++) {
    		getCaseName(i);
    		getHostName(i);
    		getUri(i);
    		getParamList(i);    		
		}	    	    	
    }
}
