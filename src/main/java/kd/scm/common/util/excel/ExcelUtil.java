/*
 * Writes the entity's workbook into memory, always closes the workbook, and hands the bytes to the
 * view as a download under the entity's file name.
 */
package kd.scm.common.util.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kd.bos.form.IFormView;

/**
 * 将工作簿写出并交给视图下载
 */
public class ExcelUtil {
    public static void exportExcel(IFormView view, ExcelDataEntity entity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            entity.getWorkbook().write(out);
        } finally {
            entity.getWorkbook().close();
        }
        // Reached only after a successful write, because a write failure throws out before the
        // download.
        view.download(entity.getFileName(), out.toByteArray());
    }
}
