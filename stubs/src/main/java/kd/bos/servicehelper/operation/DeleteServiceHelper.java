// Stand-in for the host platform: deletes rows from the store.
package kd.bos.servicehelper.operation;

import hoststub.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityNumber, QFilter[] filters) {
        return Store.delete(entityNumber, Store.find(entityNumber, filters).stream().map(o -> o.getPkValue()).toList());
    }
}
