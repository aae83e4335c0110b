/*
 * Opens the template tree with its new, edit and delete buttons hidden and all other inherited
 * behaviour unchanged.
 */
package kd.scm.scp.formplugin.list;

import kd.bos.form.plugin.TemplateTreePlugin;

/**
 * 隐藏新增、修改、删除按钮的模板树插件
 */
public class ScpBluePrintTemplateTreePlugin extends TemplateTreePlugin {

	@Override
	public void initialize() {
		super.initialize();
		this.getView().setVisible(Boolean.FALSE,"btnnew","btnedit", "btndel");
	}

}
