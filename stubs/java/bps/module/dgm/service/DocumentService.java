// Stand-in for the platform's document module (bps.module.dgm), which cannot be had here.
package bps.module.dgm.service;

import bps.core.util.BPException;
import bps.module.dgm.model.Document;
import bps.module.dgm.model.table.DocumentTableBodyRow;
import bps.module.dgm.model.table.cell.DocumentTableCell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Writes a document's table as an xlsx workbook, one sheet, a cell's colour as its fill.
 */
@Service
public class DocumentService {

    public byte[] getXlsx(Document document) throws BPException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
                    document.getTitle() == null ? "Sheet" : document.getTitle()));
            int rowIndex = 0;
            for (DocumentTableBodyRow bodyRow : document.getTable().getBody()) {
                XSSFRow row = sheet.createRow(rowIndex++);
                int cellIndex = 0;
                for (DocumentTableCell bodyCell : bodyRow.getCells()) {
                    XSSFCell cell = row.createCell(cellIndex++);
                    cell.setCellValue(bodyCell.getValue().getValue());
                    if (bodyCell.getColor() != null) {
                        XSSFCellStyle style = workbook.createCellStyle();
                        style.setFillForegroundColor(new XSSFColor(java.awt.Color.decode(bodyCell.getColor()), null));
                        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                        cell.setCellStyle(style);
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new BPException("Cannot write xlsx: " + e.getMessage());
        }
    }
}
