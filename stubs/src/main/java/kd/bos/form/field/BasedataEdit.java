// Stand-in for the host platform: a base-data field editor.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import hoststub.View;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void setMustInput(boolean mustInput) {
        ((View) view).mustInput.put(key, mustInput);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        listeners.add(l);
    }

    public ListShowParameter f7() {
        ListShowParameter p = new ListShowParameter();
        IDataEntityProperty prop = getModel().getDataEntity().getDataEntityType().findProperty(key);
        p.setBillFormId(prop instanceof DynamicProperty ? ((DynamicProperty) prop).refEntity : null);
        for (BeforeF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(new BeforeF7SelectEvent(this, p));
        }
        return p;
    }
}
