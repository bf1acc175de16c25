// Stand-in for KubeJS's paths: the kubejs folder under the game directory and its script folders.
package dev.latvian.mods.kubejs;

import java.nio.file.Path;

import net.minecraftforge.fml.ModLoader;

public final class KubeJSPaths {
    public static final Path DIRECTORY = ModLoader.gameDirectory().resolve("kubejs");
    public static final Path STARTUP_SCRIPTS = DIRECTORY.resolve("startup_scripts");
    public static final Path SERVER_SCRIPTS = DIRECTORY.resolve("server_scripts");
    public static final Path EXPORTED = DIRECTORY.resolve("exported");

    private KubeJSPaths() {
    }
}
