// Stand-in for the host platform: a panel that collapses.
package kd.bos.form.container;

import hoststub.View;
import kd.bos.form.control.Control;

public class Container extends Control {
    public void setCollapse(boolean collapse) {
        ((View) view).collapsed.put(key, collapse);
    }
}
