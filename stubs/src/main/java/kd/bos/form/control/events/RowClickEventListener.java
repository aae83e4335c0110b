// Stand-in for the host platform: listener of entry row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent e);
}
