/*
 * Reverses bills selected in a list. It reads each bill's status, sends audited bills to the
 * unaudit operation and all others to unsubmit, and returns the two operation results merged into
 * one.
 */
package kd.scm.scp.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

public class ScpBillRevokeHelper {

    /**
     * 列表撤销：已审核的单据反审核，其余撤销提交；未选单据返回null
     */
    public static OperationResult revokeListBill(Object[] pks, String entityNumber) {
        if (pks == null || pks.length == 0) {
            return null;
        }
        List<Object> audited = new ArrayList<>();
        List<Object> others = new ArrayList<>();
        // Only ids that the query finds are acted on. Selected ids that match no bill drop out
        // without any message.
        for (DynamicObject bill : QueryServiceHelper.query(entityNumber, "id,billstatus", new QFilter[]{new QFilter("id", "in", pks)}, null)) {
            (BillStatusEnum.AUDIT.getVal().equals(bill.getString("billstatus")) ? audited : others).add(bill.get("id"));
        }
        // unaudit runs before unsubmit. An empty group skips its operation and the other result is
        // returned alone; when both groups are empty the result is null.
        return execute(execute(null, "unaudit", audited, entityNumber), "unsubmit", others, entityNumber);
    }

    /**
     * Chains results. With no ids it returns the result passed in; with no earlier result it
     * returns the new one; otherwise it merges the new result into the earlier one and returns
     * that.
     */
    private static OperationResult execute(OperationResult result, String op, List<Object> pks, String entityNumber) {
        if (pks.isEmpty()) {
            return result;
        }
        OperationResult opResult = OperationServiceHelper.executeOperate(op, entityNumber, pks.toArray(), OperateOption.create());
        if (result == null) {
            return opResult;
        }
        result.mergeOperateResult(opResult);
        return result;
    }
}
