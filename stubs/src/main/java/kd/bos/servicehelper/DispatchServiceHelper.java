// Stand-in for the host platform: calls a named service (metadata/services.json: service name -> class).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import hoststub.Meta;

public class DispatchServiceHelper {
    /**
     * cloudId and appId are ignored here, unlike the platform, which routes the call by cloud and
     * app. The class is found by service name alone, a new instance is made for each call, and the
     * first public method with that name and argument count is invoked.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = Meta.service(serviceName);
        if (className == null) {
            throw new IllegalStateException("no service " + serviceName);
        }
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(service, params);
                }
            }
            throw new IllegalStateException("no method " + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
