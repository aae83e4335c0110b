/*
 * Reads data objects into plain Java values: the property names of a type, a name-to-value map of
 * one object, and lists of one field's values across objects or across their entry rows.
 * getEntryentityProperties is the base that the map conversion here and other utilities build on.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectUtil {

    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            // Names come in the type's property order, and the list is new on each call, so
            // callers may change it, as MetaDataUtil and HandCheckUtil.toMap do.
            names.add(property.getName());
        }
        return names;
    }

    public static Map<String, Object> plainObject2Map(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        for (String name : getEntryentityProperties(obj.getDataEntityType())) {
            // Values are put in as get returns them, without converting nested objects.
            map.put(name, obj.get(name));
        }
        return map;
    }

    public static List<String> getProVal2List(DynamicObject[] objs, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject obj : objs) {
            // Rows whose field is null are skipped, so the result can be shorter than objs.
            if (obj.get(field) != null) {
                values.add(obj.getString(field));
            }
        }
        return values;
    }

    public static List<String> getProVal2List(DynamicObject[] objs, String entryKey, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject obj : objs) {
            // Flattens the named entry of every bill into one list, in bill order and then row
            // order.
            values.addAll(getProVal2List(obj.getDynamicObjectCollection(entryKey).toArray(new DynamicObject[0]), field));
        }
        return values;
    }

    public static String getBillPro2Str(Object[] objs, String field) {
        List<String> values = new ArrayList<>();
        for (Object obj : objs) {
            values.add(((DynamicObject) obj).getString(field));
        }
        return String.join(",", values);
    }

    public static List<Long> col2ListId(DynamicObjectCollection col, String field) {
        return col.stream().map(row -> row.getLong(field)).collect(Collectors.toList());
    }
}
