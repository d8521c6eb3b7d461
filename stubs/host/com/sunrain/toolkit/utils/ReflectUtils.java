// Stands in for the TV host app's toolkit class com.sunrain.toolkit.utils.ReflectUtils, which is
// not part of this code.
package com.sunrain.toolkit.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Fluent reflection: reflect a class, call a method on it, read the result.
 */
public final class ReflectUtils {

    private final Class<?> type;
    /** The wrapped value; null while a class itself is reflected (static calls). */
    private final Object object;

    private ReflectUtils(Class<?> type, Object object) {
        this.type = type;
        this.object = object;
    }

    public static ReflectUtils reflect(String className) throws ReflectException {
        try {
            return new ReflectUtils(Class.forName(className), null);
        } catch (ClassNotFoundException error) {
            throw new ReflectException(error);
        }
    }

    /**
     * Calls the public method with this name whose parameters accept the (object) arguments; a
     * static one when a class is reflected. The result is wrapped for get().
     */
    public ReflectUtils method(String name, Object... args) throws ReflectException {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || !accepts(method.getParameterTypes(), args)) {
                continue;
            }
            if (object == null && !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            try {
                Object result = method.invoke(object, args);
                return new ReflectUtils(result == null ? Object.class : result.getClass(), result);
            } catch (IllegalAccessException | InvocationTargetException error) {
                throw new ReflectException(error);
            }
        }
        throw new ReflectException(new NoSuchMethodException(type.getName() + "." + name));
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) object;
    }

    private static boolean accepts(Class<?>[] parameters, Object[] arguments) {
        if (parameters.length != arguments.length) {
            return false;
        }
        for (int i = 0; i < parameters.length; i++) {
            if (!parameters[i].isInstance(arguments[i])) {
                return false;
            }
        }
        return true;
    }

    public static class ReflectException extends RuntimeException {

        public ReflectException(Throwable cause) {
            super(cause);
        }
    }
}
