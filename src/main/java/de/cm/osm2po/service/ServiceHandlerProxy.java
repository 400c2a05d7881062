package de.cm.osm2po.service;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.Graph;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves handler classes that are no ServiceHandler: every public method of such a class that
 * takes a ServiceRequest and returns a ServiceResponse answers the command of its own name, for
 * any HTTP method, and is mapped at the path "/&lt;name&gt;".
 */
public class ServiceHandlerProxy {

    private final Config config;
    private final Map<String, Object> targetMap = new LinkedHashMap<String, Object>();
    private final Map<String, Method> methodMap = new LinkedHashMap<String, Method>();
    private final Map<String, String> cmdMapping = new LinkedHashMap<String, String>();

    public ServiceHandlerProxy(Osm2poService service, Config config, Graph graph) {
        this.config = config;
    }

    /**
     * Makes an instance with a (Config) constructor if there is one, else with the no-arg one, and
     * registers its handler methods.
     */
    public void registerHandlerClass(Class<?> clazz) throws Exception {
        Object target;
        try {
            // A (Config) constructor always wins; the no-arg one is tried only when that is
            // absent. A class with neither throws NoSuchMethodException to the caller.
            target = clazz.getConstructor(Config.class).newInstance(config);
        } catch (NoSuchMethodException e) {
            target = clazz.getConstructor().newInstance();
        }
        // getMethods lists public methods, inherited ones included. A later method of the same
        // name, also from another class, replaces the earlier one in all three maps.
        for (Method m : clazz.getMethods()) {
            Class<?>[] params = m.getParameterTypes();
            // The parameter must be exactly ServiceRequest, while any subtype of ServiceResponse
            // is accepted as return type.
            if (1 == params.length && ServiceRequest.class == params[0]
                    && ServiceResponse.class.isAssignableFrom(m.getReturnType())) {
                targetMap.put(m.getName(), target);
                methodMap.put(m.getName(), m);
                cmdMapping.put("/" + m.getName(), m.getName());
            }
        }
    }

    public Map<String, String> getCmdMapping() {
        return cmdMapping;
    }

    /**
     * Answers the request if its command belongs to a registered method, else null.
     */
    public ServiceResponse invokeHandler(ServiceRequest req) throws Exception {
        // A null command or one with no registered method yields null, so the caller can try other
        // handlers.
        Method m = null == req.cmd ? null : methodMap.get(req.cmd);
        if (null == m) {
            return null;
        }
        try {
            // The target registered under the same name as the method is the instance the method
            // was found on.
            return (ServiceResponse) m.invoke(targetMap.get(req.cmd), req);
        } catch (InvocationTargetException e) {
            // Unwraps the handler's own throwable so callers see it rather than
            // InvocationTargetException. Errors are rethrown as errors.
            Throwable t = e.getCause();
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw (Error) t;
        }
    }

    public void shutDown() {
        targetMap.clear();
        methodMap.clear();
        cmdMapping.clear();
    }

    /**
     * One line per command and method, null when nothing is registered.
     */
    @Override
    public String toString() {
        if (methodMap.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Method> e : methodMap.entrySet()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(e.getKey()).append(" -> ").append(targetMap.get(e.getKey()).getClass().getName()).append('.').append(e.getValue().getName());
        }
        return sb.toString();
    }
}
