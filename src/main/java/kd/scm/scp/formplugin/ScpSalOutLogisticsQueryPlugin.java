/*
 * Points the inherited logistics query at the single entity scp_saloutstock.
 */
package kd.scm.scp.formplugin;

/**
 * 发货单物流查询插件
 */
public class ScpSalOutLogisticsQueryPlugin extends ScpGenericLogisticsInfoQueryPlugin {

    @Override
    protected String[] getEntityKeys() {
        return new String[]{"scp_saloutstock"};
    }
}
