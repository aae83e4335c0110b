// Stand-in for the host platform: selects extension plug-ins (none are installed).
package kd.bos.extplugin;

public interface PluginFilter {
}
