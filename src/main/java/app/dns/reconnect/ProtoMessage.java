/*
 * Keeps a process-wide registry of default instances keyed by class and creates builders through
 * dynamicMethod. It also runs reflective calls so that the exceptions thrown by the generated
 * accessors reach the caller unwrapped.
 */
package app.dns.reconnect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Base of the generated lite messages: dynamicMethod(i) answers the generated hooks,
// where 4 makes a new instance, 5 a builder and 6 gives the default instance.
public abstract class ProtoMessage {
    /**
     * A ConcurrentHashMap lets threads register at the same time. A second registration for the
     * same class replaces the first.
     */
    private static final Map<Class<?>, ProtoMessage> defaultInstances = new ConcurrentHashMap<>();
    public UnknownFields unknownFields;

    public static <T extends ProtoMessage> void registerDefaultInstance(Class<T> type, T instance) {
        defaultInstances.put(type, instance);
    }

    public final Object createBuilder() {
        return dynamicMethod(5);
    }

    public abstract Object dynamicMethod(int i);

    /**
     * Reflection wraps whatever the target throws. This method rethrows a RuntimeException or
     * Error from the target unchanged and wraps a checked exception in a RuntimeException. An
     * access failure also becomes a RuntimeException.
     */
    public static Object invokeMethod(Method method, Object object, Object... args) {
        try {
            return method.invoke(object, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Couldn't use Java reflection to implement protocol message reflection.", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException("Unexpected exception thrown by generated accessor method.", cause);
        }
    }
}
