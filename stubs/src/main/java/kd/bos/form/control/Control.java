// Stand-in for the host platform: a control of a form.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Control {
    protected String key;
    protected IFormView view;
    public final List<AbstractFormPlugin> clickListeners = new ArrayList<>();

    public Control init(String key, IFormView view) {
        this.key = key;
        this.view = view;
        return this;
    }

    public String getKey() {
        return key;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void click() {
        for (AbstractFormPlugin p : new ArrayList<>(clickListeners)) {
            p.click(new EventObject(this));
        }
    }
}
