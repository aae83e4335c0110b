// Stand-in for the host platform: an entry grid binds its data.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {
    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
