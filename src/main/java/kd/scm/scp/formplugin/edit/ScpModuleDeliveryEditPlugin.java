package kd.scm.scp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * @description：组件发料单编辑界面插件
 */
public final class ScpModuleDeliveryEditPlugin extends AbstractBillPlugIn{
}
