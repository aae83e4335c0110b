// Stand-in for the host platform: calls sent to the client's controls.
package kd.bos.mvc.form;

import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Object[]> calls;

    public ClientViewProxy(List<Object[]> calls) {
        this.calls = calls;
    }

    /**
     * Only records the call in the shared list as controlKey, methodName and then the arguments,
     * whereas the platform's proxy queues the call to be sent to the client.
     */
    public void invokeControlMethod(String controlKey, String methodName, Object... args) {
        Object[] call = new Object[args.length + 2];
        call[0] = controlKey;
        call[1] = methodName;
        System.arraycopy(args, 0, call, 2, args.length);
        calls.add(call);
    }
}
