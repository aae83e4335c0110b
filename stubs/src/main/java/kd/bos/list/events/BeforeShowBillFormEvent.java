// Stand-in for the host platform: a list is about to open a bill.
package kd.bos.list.events;

import java.util.EventObject;

public class BeforeShowBillFormEvent extends EventObject {
    public BeforeShowBillFormEvent(Object source) {
        super(source);
    }
}
