/*
 * Wraps one POI Workbook and a current Sheet, either opened from a file or created empty as .xlsx.
 * Reads take zero-based row and column indexes. Each write records the cell it touched in
 * lastCell, so a style call must follow the write it is meant to style. saveExcel writes the whole
 * workbook to a path, which may be the file it was opened from.
 */
package tools.poi;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.testng.Reporter;

/**
 * Excel数据源：读写一个工作簿中的一个sheet（.xls或.xlsx）
 */
public class ExcelDataSource {
	private Workbook workbook = null;
	private Sheet sheet = null;
	/**
	 * 最近一次写入的单元格，setGreyStyleWithoutBorder和setFaultStyle作用于它
	 */
	private Cell lastCell = null;
	/**
	 * Formats cells the way Excel shows them, e.g. a numeric 2 as "2" rather than "2.0".
	 */
	private final DataFormatter dataFormatter = new DataFormatter();

	/**
	 * 打开已有的Excel文档及其中的sheet
	 */
	public ExcelDataSource(String filePath, String sheetName) {
		try (InputStream inputStream = new FileInputStream(filePath)) {
			// WorkbookFactory picks the .xls or .xlsx reader from the content of the stream.
			workbook = WorkbookFactory.create(inputStream);
			// getSheet gives null for an unknown sheet name, and every method that uses sheet
			// needs it to be non-null.
			sheet = workbook.getSheet(sheetName);
		} catch (IOException e) {
			// On failure workbook and sheet stay null, and the error goes to TestNG's report and
			// the console instead of being thrown.
			Reporter.log("Excel文档 " + filePath + " 打开失败：" + e.getMessage(), true);
		}
	}

	/**
	 * 新建一个Excel 2007及以后格式（.xlsx）的工作簿，如2016
	 */
	public ExcelDataSource(int version) {
		// createSheet must be called before any read or write, because sheet is still null here.
		workbook = new XSSFWorkbook();
	}

	public void createSheet(String sheetName) {
		sheet = workbook.createSheet(sheetName);
	}

	public int excelGetRows() {
		// getLastRowNum is zero-based, so a last row at index 4 gives 5; missing rows in between
		// are still counted.
		return sheet.getLastRowNum() + 1;
	}

	public int excelGetCols(int rowNum) {
		Row row = sheet.getRow(rowNum);
		// getLastCellNum is one past the last cell's index and is -1 for a row with no cells,
		// which max turns into 0.
		return row == null ? 0 : Math.max(row.getLastCellNum(), 0);
	}

	public Cell excelGetCell(int rowNum, int colNum) {
		Row row = sheet.getRow(rowNum);
		return row == null ? null : row.getCell(colNum);
	}

	/**
	 * @return 单元格按Excel显示的文本；行或单元格不存在时返回""
	 */
	public String getCellData(int rowNum, int colNum) {
		Cell cell = excelGetCell(rowNum, colNum);
		return cell == null ? "" : dataFormatter.formatCellValue(cell);
	}

	public void createRowCellValue(int rowNum, int colNum, String value) {
		// createRow replaces any row already at rowNum, so use this for the first cell of a row
		// and createCellValue for the later cells.
		lastCell = sheet.createRow(rowNum).createCell(colNum);
		lastCell.setCellValue(value);
	}

	public void createCellValue(int rowNum, int colNum, String value) {
		// The row must already exist, e.g. one made by createRowCellValue.
		lastCell = sheet.getRow(rowNum).createCell(colNum);
		lastCell.setCellValue(value);
	}

	public void setCellValue(int rowNum, int colNum, String value) {
		// Both the row and the cell must already exist; this overwrites a value in place.
		lastCell = sheet.getRow(rowNum).getCell(colNum);
		lastCell.setCellValue(value);
	}

	public void mergeCell(int firstRow, int lastRow, int firstCol, int lastCol) {
		// Indexes are zero-based and inclusive at both ends.
		sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
	}

	/**
	 * 灰色底色、居中、无边框
	 */
	public void setGreyStyleWithoutBorder() {
		// A new CellStyle is made on each call, so the workbook gains one style per styled cell.
		CellStyle style = workbook.createCellStyle();
		style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		style.setAlignment(HorizontalAlignment.CENTER);
		lastCell.setCellStyle(style);
	}

	/**
	 * 错误值：红色粗体字
	 */
	public void setFaultStyle() {
		CellStyle style = workbook.createCellStyle();
		Font font = workbook.createFont();
		font.setColor(IndexedColors.RED.getIndex());
		font.setBold(true);
		style.setFont(font);
		lastCell.setCellStyle(style);
	}

	/**
	 * Writes the whole workbook, so saving over the source file keeps the sheets this object never
	 * touched.
	 */
	public void saveExcel(String filePath) {
		try (OutputStream outputStream = new FileOutputStream(filePath)) {
			workbook.write(outputStream);
		} catch (IOException e) {
			Reporter.log("Excel文档 " + filePath + " 保存失败：" + e.getMessage(), true);
		}
	}
}
