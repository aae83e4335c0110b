// Stand-in for the host platform: base of template tree plug-ins.
package kd.bos.form.plugin;

public class TemplateTreePlugin extends AbstractFormPlugin {
}
