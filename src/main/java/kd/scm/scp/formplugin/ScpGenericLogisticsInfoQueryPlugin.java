/*
 * Loads logistics records into the supplier-side logistics query form. The query-panel path and
 * the opening path both gather records from each entity key that getEntityKeys returns into one
 * list. That list then goes to allotDynamicData, or, when it is empty, the view is cleared and a
 * prompt is shown. Filters are maps from a field name to an operator-to-value map, and the
 * "pkidcoll" custom parameter supplies the record ids. The opening path calls empty hook methods
 * around this hand-off so subclasses can fill them in.
 */
package kd.scm.scp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.form.GenericLogisticsInfoQueryPlugin;
import kd.scm.common.util.BizPartnerUtil;

/**
 * scm-scp-formplugin
 * 供应云通用物流查询插件
 *
 */
public abstract class ScpGenericLogisticsInfoQueryPlugin extends GenericLogisticsInfoQueryPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The supplier picker is narrowed only when the form is opened from the supplier side;
        // otherwise only the inherited listeners apply.
        if (isFromSupplier()) {
            BasedataEdit supplier = this.getControl("fsupplier");
            supplier.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                    ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    List<Long> supList = BizPartnerUtil.getSupplierByUserOfBizPartner();
                    // A null list leaves the picker unfiltered, and a non-null list limits it to
                    // those supplier ids.
                    if (null != supList) {
                        formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", supList));
                    }
                }
            });
        }
    }

    protected void allotClickDynamicData() {
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Object> ids = (List)customParams.get("pkidcoll");
        for (String entityKey : getEntityKeys()) {
            // One map is reused for every entity key, so it is cleared first to keep one entity's
            // conditions out of the next query.
            filterMap.clear();
            if (ids != null) {
                Map<String, Object> idMap = new HashMap<>();
                // An empty id list adds no id condition, so the query is bounded only by the other
                // filters.
                if (ids.size() > 0) {
                    idMap.put("in", ids);
                    filterMap.put("id", idMap);
                }
            }
            // The merge order decides conflicts. Common-filter entries replace an id condition on
            // the same key, and assembleFilterValue entries then replace both.
            filterMap.putAll(this.buildCommonFilter(entityKey));
            filterMap.putAll(this.assembleFilterValue(entityKey));
            dynamicObjects.addAll(InfoQueryUtil.queryDynamicData(entityKey, InfoQueryUtil.assembleSelectFlied(entityKey), filterMap));
        }

        // The result spans all entity keys, so the "no data, re-enter conditions" prompt and
        // clearData happen only when every entity returned nothing.
        if (dynamicObjects.size() > 0) {
            this.allotDynamicData(dynamicObjects);
        } else {
            this.getView().showMessage(ResManager.loadKDString("没有查询到数据，重新输入查询条件。", "ScpGenericLogisticsInfoQueryPlugin_0", "scm-scp-formplugin", new Object[0]));
            this.clearData();
        }

    }
    /**
     * @param entityKey Enter the entity Key
     * @return Map<String, Map<String, Object>>
     */
    protected Map<String, Map<String, Object>> buildCommonFilter(String entityKey) {
        // Returns no extra conditions by default. Subclasses override it to add per-entity
        // conditions, which are merged after the id and bizpartner conditions and so win on the
        // same key.
        return new HashMap<>(0);
    }

    protected void allotInitDynamicData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        StringBuilder message = new StringBuilder();
        if (customParams != null) {
            List<Object> ids = (List)customParams.get("pkidcoll");
            // If the parameter map exists but has no "pkidcoll", nothing is queried and no prompt
            // appears, because the message buffer stays empty.
            if (ids != null) {
                Map<String, Map<String, Object>> filterMap = new HashMap<>();
                Map<String, Object> idMap = new HashMap<>();
                if (ids.size() > 0) {
                    idMap.put("in", ids);
                    filterMap.put("id", idMap);
                }

                // On the supplier side, results are limited to the current user's business-partner
                // ids through the "bizpartner" field.
                if (this.isFromSupplier()) {
                    Map<String, Object> supplierMap = new HashMap<>(1);
                    supplierMap.put("in", BizPartnerUtil.getBizPartnerIds());
                    filterMap.put("bizpartner", supplierMap);
                }

                ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
                for (String entityKey : this.getEntityKeys()) {
                    // Each entity gets its own copy of the shared filter, so one entity's common
                    // conditions do not leak into the next.
                    Map<String, Map<String, Object>> commonFilter = new HashMap<>(16);
                    commonFilter.putAll(filterMap);
                    commonFilter.putAll(this.buildCommonFilter(entityKey));
                    dynamicObjects.addAll(InfoQueryUtil.queryDynamicData(entityKey, InfoQueryUtil.assembleSelectFlied(entityKey), commonFilter));
                }

                // These hooks run even when nothing was found, and afterAllotDynamicData runs
                // after both the allot branch and the clear branch.
                this.beforeAllotDynamicData();
                this.beforeAllotDynamicDataWithData(dynamicObjects);
                if (dynamicObjects.size() > 0) {
                    this.allotDynamicData(dynamicObjects);
                } else {
                    message.append(ResManager.loadKDString("单据没有对应的物流信息，可使用查询面板查询其他物流信息。", "ScpGenericLogisticsInfoQueryPlugin_1", "scm-scp-formplugin", new Object[0]));
                    this.clearData();
                }

                this.afterAllotDynamicData();
            }
        } else {
            message.append(ResManager.loadKDString("单据没有对应的物流信息，可使用查询面板查询其他物流信息。", "ScpGenericLogisticsInfoQueryPlugin_1", "scm-scp-formplugin", new Object[0]));
        }

        // The prompt is shown only after the hooks and clearData have run, and at most once per
        // call.
        if (message.length() > 0) {
            this.getView().showMessage(message.toString());
        }

    }

    /**
     * 切换单据的时候，需要在这里把界面显示清空
     */
    protected void beforeAllotDynamicData() {
    }

    /**
     * @param data 处理的数据
     */
    protected void beforeAllotDynamicDataWithData(List<DynamicObject> data) {
    }

    /**
     * 查询完数据以后，处理动态表单的时候需要在这里来处理。
     */
    protected void afterAllotDynamicData() {
    }
}
