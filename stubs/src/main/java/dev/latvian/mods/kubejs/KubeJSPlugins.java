// Stand-in for KubeJS's plugin list: creates each class named in every kubejs.plugins.txt on the class path.
package dev.latvian.mods.kubejs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class KubeJSPlugins {
    private static final List<KubeJSPlugin> PLUGINS = new ArrayList<>();

    private KubeJSPlugins() {
    }

    public static synchronized void load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        PLUGINS.clear();
        for (URL file : Collections.list(loader.getResources("kubejs.plugins.txt"))) {
            try (InputStream stream = file.openStream()) {
                for (String line : new String(stream.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                    String className = line.trim();
                    if (!className.isEmpty() && !className.startsWith("#")) {
                        PLUGINS.add((KubeJSPlugin) Class.forName(className, true, loader).getDeclaredConstructor().newInstance());
                    }
                }
            }
        }
    }

    public static synchronized void forEachPlugin(Consumer<KubeJSPlugin> action) {
        PLUGINS.forEach(action);
    }
}
