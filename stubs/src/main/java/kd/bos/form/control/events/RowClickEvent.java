// Stand-in for the host platform: click on an entry row.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    public RowClickEvent(Object source, int row) {
        super(source);
    }
}
