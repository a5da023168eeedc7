// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.org.OrgService;
import kd.bos.org.api.IOrgService;

/** The platform services by their interface. */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IOrgService.class, new OrgService());
    }

    public static Object getService(Class<?> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalArgumentException("no service " + type.getName() + " in this host");
        }
        return service;
    }
}
