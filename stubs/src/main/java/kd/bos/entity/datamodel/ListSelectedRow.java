// Stand-in for the host platform: a selected row of a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object pk;
    private final int rowKey;

    public ListSelectedRow(Object pk, int rowKey) {
        this.pk = pk;
        this.rowKey = rowKey;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getPrimaryKeyValue() {
        return pk;
    }
}
