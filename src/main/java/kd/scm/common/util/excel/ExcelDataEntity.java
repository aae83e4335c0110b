/*
 * Holds one XSSF workbook with the download file name and the list of column keys for one export.
 * Call createSheet before any row method, because createRow, setRowValue and setExcelHeader look
 * sheets up by index and only work on sheets that already exist. setExcelHeader writes the titles
 * into row 0 of sheet 0.
 */
package kd.scm.common.util.excel;

import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出数据：工作簿、文件名及导出列，第 0 行为表头
 */
public class ExcelDataEntity {
    /**
     * Created with the entity and never replaced. ExcelUtil.exportExcel closes it after writing,
     * so one entity serves a single export.
     */
    private final XSSFWorkbook workbook = new XSSFWorkbook();
    private String fileName;
    private List<String> columnKeyList;

    public void createSheet() {
        workbook.createSheet();
    }

    public XSSFWorkbook getWorkbook() {
        return workbook;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }

    public void setExcelHeader(List<String> titles) {
        createRow(0, 0);
        setRowValue(0, titles, 0);
    }

    public void createRow(int sheet, int row) {
        workbook.getSheetAt(sheet).createRow(row);
    }

    public void setRowValue(int sheet, List<String> values, int row) {
        Sheet sh = workbook.getSheetAt(sheet);
        // An existing row is reused, so the row that setExcelHeader creates first is filled in
        // place. A new row is created only when none exists at that index.
        Row r = sh.getRow(row) == null ? sh.createRow(row) : sh.getRow(row);
        for (int i = 0; i < values.size(); i++) {
            // Value i goes into cell i, so values start at column 0. An empty list leaves the row
            // with no cells.
            r.createCell(i).setCellValue(values.get(i));
        }
    }
}
