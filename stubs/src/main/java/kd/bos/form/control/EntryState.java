// Stand-in for the host platform: selection state of an entry grid.
package kd.bos.form.control;

public class EntryState {
    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
