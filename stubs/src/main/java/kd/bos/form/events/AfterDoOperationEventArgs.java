// Stand-in for the host platform: event after an operation.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final OperationResult result;

    public AfterDoOperationEventArgs(Object operate, String operateKey, OperationResult result) {
        super(operate);
        this.operateKey = operateKey;
        this.result = result;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return result;
    }
}
