// Stand-in for the host platform: a plain operation message.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final String message;

    public OperateInfo(Object pkValue, String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
