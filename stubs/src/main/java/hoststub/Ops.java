// Stand-in for the host platform: standard operations and the operations declared in the metadata.
package hoststub;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class Ops {
    // operation -> billstatus before, after, what the user reads
    private static final Map<String, String[]> STATUS = Map.of(
        "submit", new String[]{"A", "B", "提交"}, "audit", new String[]{"B", "C", "审核"},
        "unsubmit", new String[]{"B", "A", "撤销"}, "unaudit", new String[]{"C", "B", "反审核"});

    public static OperationResult run(String op, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult r = new OperationResult();
        Meta meta = Meta.get(entity);
        Map<String, Object> declared = meta == null ? null : meta.operations.get(op);
        // a declared operation of a standard type ({"type": "save"}) runs as that operation
        String type = declared != null && declared.get("type") != null ? (String) declared.get("type") : op;
        String[] status = STATUS.get(type);
        for (DynamicObject o : objs) {
            if (status != null && o.containsProperty("billstatus") && !status[0].equals(o.getString("billstatus"))) {
                r.getAllErrorOrValidateInfo().add(new OperateInfo(o.getPkValue(),
                    (o.getString("billno") == null || o.getString("billno").isEmpty() ? o.getPkValue() : o.getString("billno")) + "：单据状态不允许" + status[2] + "。"));
                r.setSuccess(false);
                continue;
            }
            if ("delete".equals(type)) {
                Store.delete(entity, List.of(o.getPkValue()));
            } else if (status != null) {
                o.set("billstatus", status[1]);
                save(entity, o);
            } else if ("save".equals(type)) {
                save(entity, o);
            } else if (declared != null && !declared.isEmpty()) {
                declared.forEach(o::set);
                save(entity, o);
            }
            r.getSuccessPkIds().add(o.getPkValue());
            r.getBillNos().put(o.getPkValue(), o.containsProperty("billno") ? o.getString("billno") : "");
        }
        r.setMessage(r.isSuccess() ? "操作成功。" : "操作失败。");
        return r;
    }

    private static void save(String entity, DynamicObject o) {
        if (o.getDataEntityType().getProperty("billno") != null && (o.getString("billno") == null || o.getString("billno").isEmpty())) {
            o.set("billno", entity.toUpperCase() + "-" + Store.newId());
        }
        Store.save(o);
    }
}
