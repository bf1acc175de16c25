// Stand-in for KubeJS's EventGroup: a named group of event handlers; registered groups are bound as script globals.
package dev.latvian.mods.kubejs.event;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class EventGroup {
    private static final Map<String, EventGroup> REGISTERED = new LinkedHashMap<>();

    public final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) {
        return new EventGroup(name);
    }

    /**
     * startup and server both ignore the event type and make the same kind of handler; in KubeJS
     * the type is kept and each handler is bound to its script type, which here is only given when
     * posting.
     */
    public EventHandler startup(String name, Supplier<Class<? extends EventJS>> eventType) {
        return add(name);
    }

    public EventHandler server(String name, Supplier<Class<? extends EventJS>> eventType) {
        return add(name);
    }

    private EventHandler add(String handlerName) {
        EventHandler handler = new EventHandler(name + "." + handlerName);
        handlers.put(handlerName, handler);
        return handler;
    }

    public void register() {
        synchronized (REGISTERED) {
            REGISTERED.put(name, this);
        }
    }

    public Map<String, EventHandler> getHandlers() {
        return handlers;
    }

    public static Collection<EventGroup> getGroups() {
        synchronized (REGISTERED) {
            return List.copyOf(REGISTERED.values());
        }
    }
}
