// Stand-in for the host platform: the designer metadata of a control.
package kd.bos.metadata.form;

public abstract class ControlAp<T> {
    private final String key;

    protected ControlAp(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
