// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import hoststub.Model;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private int[] selected = new int[0];
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selected.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selected = rows.clone();
        int count = getModel().getEntryRowCount(key);
        ((Model) getModel()).setEntryCurrentRowIndex(key, focusRow < count || rows.length == 0 ? focusRow : rows[0]);
    }

    public void entryRowClick(int row) {
        for (RowClickEventListener l : new ArrayList<>(rowListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    public void hyperLinkClick(String field, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(linkListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, field, row));
        }
    }

    public void bindData() {
        for (EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(new EntryGridBindDataEvent(this));
        }
    }

    public void clearEntryState() {
        selected = new int[0];
    }

    public EntryState getEntryState() {
        return new EntryState(selected.clone());
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void summary() {
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        linkListeners.add(l);
    }

    public void addRowClickListener(RowClickEventListener l) {
        rowListeners.add(l);
    }

    public void addDataBindListener(EntryGridBindDataListener l) {
        bindListeners.add(l);
    }
}
