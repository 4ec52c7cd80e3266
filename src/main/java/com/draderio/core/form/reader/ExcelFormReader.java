package com.draderio.core.form.reader;

import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.form.model.FormDefinition;
import com.draderio.core.form.model.FormField;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a form from an Excel 97 (.xls) file. Layout: the first sheet is the form, its name the
 * table name; row 0 is a header row (FIELDNAME, ALIAS, DIGITS); each row after it is one field in
 * form order: column 0 the field name, column 1 its alias (the name when empty), column 2 its
 * decimal digits (0 when empty). Rows with no field name are skipped. The form has one column.
 */
public class ExcelFormReader implements FormReader {

    @Override
    public FormDefinition read(String filePath) throws Exception {
        try (InputStream in = new FileInputStream(filePath); HSSFWorkbook book = new HSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            String tableName = sheet.getSheetName();
            DataFormatter format = new DataFormatter();
            List<FormField> fields = new ArrayList<>();
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                String name = row == null ? "" : format.formatCellValue(row.getCell(0)).trim();
                if (name.isEmpty()) {
                    continue;
                }
                String alias = format.formatCellValue(row.getCell(1)).trim();
                String digits = format.formatCellValue(row.getCell(2)).trim();
                FieldInfo field = new FieldInfo(i, name, alias, digits.isEmpty() ? 0 : Integer.parseInt(digits));
                field.tableName = tableName;
                fields.add(new FormField(tableName, field));
            }
            return new FormDefinition(tableName, 1, fields);
        }
    }
}
