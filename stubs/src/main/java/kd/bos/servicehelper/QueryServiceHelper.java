// Stand-in for the host platform: plain queries on the store (see hoststub.Store.query).
package kd.bos.servicehelper;

import java.util.Iterator;

import hoststub.Store;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityNumber, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Store.query(entityNumber, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityNumber, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityNumber, QFilter[] filters) {
        return !Store.find(entityNumber, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Store.query(entityNumber, selectFields, filters, orderBy, -1);
        // Every column is declared as a string, whatever values it holds, whereas the platform's
        // data set keeps each field's own type.
        Field[] fields = rows.getDynamicObjectType().getProperties().stream()
            .map(p -> new Field(p.getName(), DataType.StringType)).toArray(Field[]::new);
        Iterator<DynamicObject> it = rows.iterator();
        return Algo.create(algoKey).createDataSet(new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Object[] next() {
                DynamicObject row = it.next();
                return rows.getDynamicObjectType().getProperties().stream().map(p -> p.getValueFast(row)).toArray();
            }
        }, new RowMeta(fields));
    }
}
