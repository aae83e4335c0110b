/*
 * Looks up material data through the platform's query services: the inventory records of given
 * materials in one organization, keyed by material, and the ids of the materials in given groups.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialUtil {

    /**
     * 物料在组织下的库存信息（bd_materialinventoryinfo：materialid、createorg），按物料主键
     */
    public static Map<Object, DynamicObject> getMaterialInventoryinfo(Set<Long> materialIds, Long orgId,
            String selectFields) {
        Map<Object, DynamicObject> infos = new HashMap<>();
        QFilter filter = new QFilter("materialid.id", "in", materialIds).and("createorg.id", "=", orgId);
        for (DynamicObject info : BusinessDataServiceHelper.load("bd_materialinventoryinfo", selectFields,
                new QFilter[]{filter})) {
            // A material with more than one record keeps the last one loaded, and a material
            // without a record is absent from the map.
            infos.put(info.getDynamicObject("materialid").getPkValue(), info);
        }
        return infos;
    }

    public static Object getMaterialByGroup(Object[] groupIds) {
        List<Long> ids = QueryServiceHelper.query("bd_material", "id",
                new QFilter[]{new QFilter("group.id", "in", groupIds)}, null)
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        // The list of Long ids is returned as Object, so callers need a cast to use it.
        return ids;
    }
}
