// Stand-in for the host platform: extension plug-ins of an extension point (only the default; none are installed).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

public class PluginProxy<T> {
    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, PluginFilter filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        plugins.add(defaultPlugin);
        return plugins;
    }
}
