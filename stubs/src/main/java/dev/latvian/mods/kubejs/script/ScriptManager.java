// Stand-in for KubeJS's ScriptManager: runs every *.js file of one script folder in Rhino (ES6), with each registered
// EventGroup bound as a global object whose handlers take the scripts' callbacks.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.slf4j.LoggerFactory;

public class ScriptManager {
    public final ScriptType scriptType;

    public ScriptManager(ScriptType scriptType) {
        this.scriptType = scriptType;
    }

    // Drops the callbacks earlier scripts of this type registered, then runs the scripts again
    public void loadFromDirectory() {
        EventGroup.getGroups().forEach(group -> group.getHandlers().values().forEach(handler -> handler.clear(scriptType)));
        // Scripts run in Mozilla Rhino with ES6 turned on here, unlike KubeJS, which runs them in
        // its own fork of Rhino.
        Context context = enter();
        try {
            ScriptableObject scope = context.initStandardObjects();
            Path folder = scriptType.folder();
            for (Path file : scripts(folder)) {
                String scriptName = folder.getFileName() + "/" + folder.relativize(file).toString().replace('\\', '/');
                bindEventGroups(scope, scriptName);
                try {
                    context.evaluateString(scope, Files.readString(file), scriptName, 1, null);
                } catch (IOException | RuntimeException exception) {
                    LoggerFactory.getLogger(scriptType.logName).error("Error loading {}: {}", scriptName, EventHandler.describe(exception));
                }
            }
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context context = ContextFactory.getGlobal().enterContext();
        context.setLanguageVersion(Context.VERSION_ES6);
        return context;
    }

    private static List<Path> scripts(Path folder) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(file -> Files.isRegularFile(file) && file.toString().endsWith(".js")).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    // The callbacks a script passes are kept with that script's name
    private void bindEventGroups(ScriptableObject scope, String scriptName) {
        for (EventGroup group : EventGroup.getGroups()) {
            NativeObject groupObject = new NativeObject();
            group.getHandlers().forEach((name, handler) -> groupObject.defineProperty(name, new BaseFunction() {
                @Override
                public Object call(Context context, Scriptable callScope, Scriptable thisObject, Object[] args) {
                    if (args.length == 0 || !(args[0] instanceof Function callback)) {
                        throw new IllegalArgumentException(handler.name + " expects a callback");
                    }
                    handler.listen(scriptType, scriptName, event -> {
                        Context callContext = enter();
                        try {
                            callback.call(callContext, scope, scope, new Object[] {Context.javaToJS(event, scope)});
                        } finally {
                            Context.exit();
                        }
                    });
                    return Undefined.instance;
                }
            }, ScriptableObject.READONLY));
            ScriptableObject.putProperty(scope, group.name, groupObject);
        }
    }
}
