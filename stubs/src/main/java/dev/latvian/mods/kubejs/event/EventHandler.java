// Stand-in for KubeJS's EventHandler: the callbacks scripts registered, by script type. A callback that throws is
// reported in the log with the script it comes from, and the others still run.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.mozilla.javascript.WrappedException;
import org.slf4j.LoggerFactory;

public final class EventHandler {
    private record Listener(String script, Consumer<EventJS> callback) {
    }

    public final String name;
    private final Map<ScriptType, List<Listener>> listeners = new EnumMap<>(ScriptType.class);

    EventHandler(String name) {
        this.name = name;
    }

    public synchronized void listen(ScriptType type, String script, Consumer<EventJS> callback) {
        listeners.computeIfAbsent(type, ignored -> new ArrayList<>()).add(new Listener(script, callback));
    }

    public synchronized void clear(ScriptType type) {
        listeners.remove(type);
    }

    public void post(ScriptType type, EventJS event) {
        List<Listener> current;
        synchronized (this) {
            current = List.copyOf(listeners.getOrDefault(type, List.of()));
        }
        for (Listener listener : current) {
            try {
                listener.callback().accept(event);
            } catch (RuntimeException exception) {
                LoggerFactory.getLogger(type.logName).error("Error in '{}' from {}: {}", name, listener.script(), describe(exception));
            }
        }
    }

    public static String describe(Throwable throwable) {
        while (throwable instanceof WrappedException wrapped) {
            throwable = wrapped.getWrappedException();
        }
        return throwable.toString();
    }
}
