// Stand-in for the host platform: runs operations (see hoststub.Ops).
package kd.bos.servicehelper.operation;

import hoststub.Ops;
import hoststub.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Ops.run(operateKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] pkIds, OperateOption option) {
        java.util.List<DynamicObject> objs = new java.util.ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject o = Store.load(entityNumber, pk);
            if (o != null) {
                objs.add(o);
            }
        }
        return Ops.run(operateKey, entityNumber, objs.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] pkIds) {
        return executeOperate(operateKey, entityNumber, pkIds, OperateOption.create());
    }
}
