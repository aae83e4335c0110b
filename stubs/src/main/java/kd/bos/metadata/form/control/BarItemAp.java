// Stand-in for the host platform: the designer metadata of a toolbar item.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Object> {
    public BarItemAp(String key) {
        super(key);
    }
}
