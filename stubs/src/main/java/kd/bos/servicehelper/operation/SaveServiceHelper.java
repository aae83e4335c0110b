// Stand-in for the host platform: saves data entities into the store.
package kd.bos.servicehelper.operation;

import hoststub.Ops;
import hoststub.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Store.save(o);
        }
        return dataEntities;
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            Store.save((DynamicObject) o);
        }
        return dataEntities;
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Ops.run("save", entityNumber, dataEntities, option);
    }
}
