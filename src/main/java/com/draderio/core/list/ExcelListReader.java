package com.draderio.core.list;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a pick list from an Excel 97 (.xls) file. Layout: the first sheet; row 0 a header row
 * (CODE, NAME); each row after it one item: column 0 its code, column 1 its name (the code when
 * empty). Rows with no code are skipped.
 */
public class ExcelListReader {

    public ListDefinition read(String filePath) throws Exception {
        try (InputStream in = new FileInputStream(filePath); HSSFWorkbook book = new HSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter format = new DataFormatter();
            List<String[]> items = new ArrayList<>();
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                String code = row == null ? "" : format.formatCellValue(row.getCell(0)).trim();
                if (code.isEmpty()) {
                    continue;
                }
                String name = format.formatCellValue(row.getCell(1)).trim();
                items.add(new String[]{code, name.isEmpty() ? code : name});
            }
            return new ListDefinition(items);
        }
    }
}
