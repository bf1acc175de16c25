// Stand-in for KubeJS's ScriptType: startup and server scripts, each with its folder under kubejs/.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.nio.file.Path;

/**
 * KubeJS also has a CLIENT script type; this stub has only these two.
 */
public enum ScriptType {
    STARTUP("KubeJS Startup"),
    SERVER("KubeJS Server");

    public final String logName;

    ScriptType(String logName) {
        this.logName = logName;
    }

    public Path folder() {
        return this == STARTUP ? KubeJSPaths.STARTUP_SCRIPTS : KubeJSPaths.SERVER_SCRIPTS;
    }
}
