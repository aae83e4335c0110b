/*
 * Narrows and guards the business-person list. Unless it is opened with the custom parameter
 * isPurchaser set to the string "true", the list is filtered by the partner filter from
 * BizPartnerUtil. Before enable or disable runs, each selected row is checked with
 * bizPartnerIsAdmin, which queries whether the current user is an administrator of that person's
 * business partner. If any row fails, the operation is cancelled.
 */
package kd.scm.scp.formplugin.list;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.BizPartnerUtil;

public class ScpBizPersonList extends AbstractListPlugin {

	@Override
	public void setFilter(final SetFilterEvent e) {
		super.setFilter(e);
		final List<QFilter> qFilters = e.getQFilters();
		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// A null parameter map, or any value other than "true", keeps the partner filter.
		if (customParams != null && "true".equals(customParams.get("isPurchaser"))) {
			return;
		}
		qFilters.add(BizPartnerUtil.assembleQFilterBizPartner());
	}
	
	@Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        final String key = evt.getItemKey();
        final BillList list = (BillList) getView().getControl("billlistap");
        StringBuilder sb = new StringBuilder();
        boolean isAdmin = false;
        switch (key) {
        	case "tbldisable":
        	case "tblenable":
        	    // Each selected row costs one load and one query; a non-admin row appends a line
        	    // with its row key to sb, and the check below relies on that.
        	    for(ListSelectedRow selectedRow : list.getSelectedRows()) {
        	    	int selectedIndex = selectedRow.getRowKey();
        	        isAdmin = bizPartnerIsAdmin(selectedRow.getPrimaryKeyValue());
        	        if(!isAdmin){
        	        	String desc = MessageFormat.format(ResManager.loadKDString("第{0}行", "ScpBizPersonList_1", "scm-scp-formplugin", new Object[0]),selectedIndex);
	        	    	sb.append(desc).append(System.lineSeparator());
        	        }
        	    }
        	    
            default:
                break;
        }
        // Non-empty means at least one selected row failed, so the whole click is cancelled, not
        // only that row.
        if(StringUtils.isNotEmpty(sb.toString())){
        	String title = ResManager.loadKDString("不是供应商管理员，不允许“启用”或“禁用”协同业务员。", "ScpBizPersonList_2", "scm-scp-formplugin", new Object[0]);
        	getView().showMessage(title);
        	evt.setCancel(true);
        }
    }
	
	/**
     * 供应商用户是否是管理员
     * @param supplierUserId 协同业务员主键
     * @return 当前用户是否为该业务员所属商务伙伴的管理员
     */
    public static final boolean bizPartnerIsAdmin(final Object supplierUserId) {
        // The loaded person must have a business partner, since that partner's primary key is read
        // with no null check.
        final DynamicObject supplierUser = BusinessDataServiceHelper.loadSingle(supplierUserId,"scp_bizperson");
        final List<Long> pkIds = new ArrayList<>();
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("BizPartnerUtil",
                "bos_bizpartneruser","bizpartner,user",
                new QFilter[]{new QFilter("isadmin", "=", "1").and(new QFilter("bizpartner", "in", supplierUser.getDynamicObject("bizpartner").getPkValue()))
                        .and(new QFilter("user", "=", Long.valueOf(RequestContext.get().getCurrUserId())))},"user")) {
            dataSet.forEach(row -> pkIds.add(row.getLong("user")));
        }
        
        // Only rows matching all three conditions come back, so any row means the current user
        // administers that partner.
        return pkIds.size()>0;
    }
}
