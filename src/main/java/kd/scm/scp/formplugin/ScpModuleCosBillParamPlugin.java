/*
 * When a new parameter record is created, loads the bill conversion rules from scp_order to
 * scp_moduleconsume and turns each rule into a drop-down option with its name as the caption and
 * its id as the value. The same option list is given to the three consume-moment combo fields
 * (consume, reverse consume and shortage consume). Options are only built when the
 * scp_modulecosbillparam metadata has a consumemomentbotp property with combo items; otherwise the
 * three fields get an empty list.
 */
package kd.scm.scp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public final class ScpModuleCosBillParamPlugin extends AbstractFormPlugin {

    private static final String SCP_ORDER = "scp_order";
    private static final String SCP_MODULECONSUME = "scp_moduleconsume";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initConsumeBotpRules();
    }

    /**
     * 初始化单据转单规则。
     */
    private void initConsumeBotpRules() {
        // Rules are loaded for the scp_order to scp_moduleconsume pair, and their order becomes
        // the order of the options.
        final List<ConvertRuleElement> ruleList = ConvertMetaServiceHelper.loadRules(SCP_ORDER, SCP_MODULECONSUME);
        final ComboEdit consumemomentbotp = (ComboEdit) this.getControl("consumemomentbotp"); // 消耗时机
        final ComboEdit backconsumemomentbotp = (ComboEdit) this.getControl("backconsumemomentbotp");// 反消耗时机
        final ComboEdit shortconsumemomentbotp = (ComboEdit) this.getControl("shortconsumemomentbotp");// 短缺消耗时机
        final MainEntityType paramType = EntityMetadataCache.getDataEntityType("scp_modulecosbillparam");
        final List<ComboItem> comboItemList = new ArrayList<>();
        final DynamicProperty consumemomentbotpPro = paramType.getProperty("consumemomentbotp");
        // Without this property nothing is added, and the empty list below still replaces the
        // options of all three controls.
        if (consumemomentbotpPro != null) {
            setComBoItemList(ruleList, comboItemList, consumemomentbotpPro);
        }
        if (comboItemList != null) {
            consumemomentbotp.setComboItems(comboItemList);
            backconsumemomentbotp.setComboItems(comboItemList);
            shortconsumemomentbotp.setComboItems(comboItemList);
        }
    }

    /**
     * 将转换规则填充为下拉项。
     */
    private void setComBoItemList(final List<ConvertRuleElement> ruleList, final List<ComboItem> comboItemList,
                                 final DynamicProperty consumemomentPro) {
        // The property's own combo items only decide whether the list is filled; the options come
        // from the conversion rules, so a rule with name X and id R becomes an option with caption
        // X and value R.
        final List<ValueMapItem> comboItems = ((ComboProp) consumemomentPro).getComboItems();
        if (comboItems != null) {
            for (final ConvertRuleElement rule : ruleList) {
                comboItemList.add(new ComboItem(rule.getName(), rule.getId()));
            }
        }
    }

}
