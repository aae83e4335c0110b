// Stand-in for the host platform: callback when a child form closes.
package kd.bos.form;

public class CloseCallBack {
    private Object plugin;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
