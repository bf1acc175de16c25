// Stand-in for Forge's event bus: the static @SubscribeEvent methods of registered classes, called with each posted event they accept.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EventBus {
    private final Set<Method> listeners = new LinkedHashSet<>();

    public synchronized void register(Class<?> type) {
        for (Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException(method + " must be static and take a single event");
            }
            method.setAccessible(true);
            listeners.add(method);
        }
    }

    public void post(Event event) {
        List<Method> current;
        synchronized (this) {
            current = List.copyOf(listeners);
        }
        // Listeners run in registration order with no priorities, and events are never cancelled
        // here, unlike on Forge's bus.
        for (Method listener : current) {
            if (listener.getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.invoke(null, event);
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception.getCause());
                }
            }
        }
    }
}
