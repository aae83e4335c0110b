// Stand-in for the host platform: a lookup list is about to open.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final FormShowParameter param;

    public BeforeF7SelectEvent(Object source, FormShowParameter param) {
        super(source);
        this.param = param;
    }

    public FormShowParameter getFormShowParameter() {
        return param;
    }
}
