/*
 * Immutable holder for the reply text; the helper below passes an empty string rather than null
 * when there is no reply.
 */
package kd.scm.common.helper.multisystemjoint;

/**
 * 多系统协同处理结果，message 为集成系统的 JSON 应答
 */
public class MultiDataHandleResult {
    private final String message;

    public MultiDataHandleResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
