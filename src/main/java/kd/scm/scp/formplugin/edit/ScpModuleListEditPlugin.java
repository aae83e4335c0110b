package kd.scm.scp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * @description：组件明细编辑界面插件
 */
public final class ScpModuleListEditPlugin extends AbstractBillPlugIn{
}
