// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.service.operation.OperationService;

/**
 * Calls a service of an app by its name. The services are those registered here: the platform's own
 * (OperationService) and any that the host registers for an app. A service no one registered is not
 * in this host, and calling it fails with a message that names it.
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put("bos/" + OperationService.class.getSimpleName(), new OperationService());
    }

    public static void registerBizService(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return invoke(cloudId + "/" + appId + "/" + serviceName, methodName, args);
    }

    /** A platform service: the same for every app. */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invoke("bos/" + serviceName, methodName, args);
    }

    private static Object invoke(String key, String methodName, Object[] args) {
        Object service = SERVICES.get(key);
        if (service == null) {
            throw new KDBizException("The service " + key + " is not available in this host; " + methodName + " cannot run.");
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("The service " + key + " has no method " + methodName + " for " + args.length + " arguments.");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
            if (args[i] != null ? !t.isInstance(args[i]) : types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }
}
