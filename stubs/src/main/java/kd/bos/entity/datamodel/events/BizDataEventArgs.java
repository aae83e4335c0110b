// Stand-in for the host platform: a form's new data is created.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
    public BizDataEventArgs(Object source) {
        super(source);
    }
}
