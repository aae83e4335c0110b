// Stand-in for the host platform: event before a form opens.
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {
    public PreOpenFormEventArgs(Object source) {
        super(source);
    }
}
