// Stand-in for the host platform: a grid control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import hoststub.View;
import kd.bos.entity.report.CellStyle;

public class AbstractGrid extends Control {
    public void setCellStyle(List<CellStyle> styles) {
        ((View) view).cellStyles.computeIfAbsent(key, k -> new ArrayList<>()).addAll(styles);
    }

    public void focusCell(int row, String fieldKey) {
        ((View) view).focus = key + ":" + row + ":" + fieldKey;
    }
}
