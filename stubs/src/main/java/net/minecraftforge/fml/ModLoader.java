// Stand-in for Forge's mod loading: for every META-INF/mods.toml on the class path it applies the mixin configs that
// the MANIFEST.MF beside it names (MixinConfigs), constructs the @Mod class of each mod id, and registers the
// @Mod.EventBusSubscriber classes on the Forge event bus. It also keeps the game directory.
package net.minecraftforge.fml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

import org.spongepowered.asm.mixin.Mixins;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/mods.toml";
    private static Path gameDirectory;

    private ModLoader() {
    }

    /**
     * Forge keeps the game directory in FMLPaths, not in ModLoader.
     */
    public static synchronized Path gameDirectory() {
        if (gameDirectory == null) {
            throw new IllegalStateException("The game directory is not set yet");
        }
        return gameDirectory;
    }

    // Paths under the game directory are fixed once read, so one run keeps one game directory
    private static synchronized void setGameDirectory(Path directory) {
        Path normalized = directory.toAbsolutePath().normalize();
        if (gameDirectory != null && !gameDirectory.equals(normalized)) {
            throw new IllegalStateException("The game directory is already " + gameDirectory);
        }
        gameDirectory = normalized;
    }

    public static void loadMods(Path directory, ClassLoader loader, boolean client) throws IOException, ReflectiveOperationException {
        setGameDirectory(directory);
        for (URL modsToml : Collections.list(loader.getResources(MODS_TOML))) {
            String root = modsToml.toString().substring(0, modsToml.toString().length() - MODS_TOML.length());
            TomlParseResult toml;
            try (InputStream stream = modsToml.openStream()) {
                toml = Toml.parse(stream);
            }
            if (toml.hasErrors()) {
                throw new IOException("Invalid " + modsToml + ": " + toml.errors());
            }
            try (InputStream stream = new URL(root + "META-INF/MANIFEST.MF").openStream()) {
                String configs = new Manifest(stream).getMainAttributes().getValue("MixinConfigs");
                if (configs != null) {
                    for (String config : configs.split(",")) {
                        Mixins.addConfiguration(config.trim(), loader, client);
                    }
                }
            } catch (FileNotFoundException exception) {
                // A mod without a manifest has no mixins
            }
            List<Class<?>> classes = new ArrayList<>();
            for (String name : classNames(root)) {
                // Every class of the mod is loaded by name, without initialization; Forge instead
                // scans annotations from the class files without loading them.
                classes.add(Class.forName(name, false, loader));
            }
            TomlArray mods = toml.getArrayOrEmpty("mods");
            for (int i = 0; i < mods.size(); i++) {
                String modId = mods.getTable(i).getString("modId");
                for (Class<?> type : classes) {
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId)) {
                        type.getDeclaredConstructor().newInstance();
                    }
                    Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                    // Subscribers go on the game bus for either side here; Forge's annotation also
                    // has a dist list that it honours, and Forge sends MOD-bus subscribers to the
                    // mod event bus.
                    if (subscriber != null && subscriber.modid().equals(modId)) {
                        MinecraftForge.EVENT_BUS.register(type);
                    }
                }
            }
        }
    }

    // Every class in the folder or jar that holds mods.toml
    private static List<String> classNames(String root) throws IOException {
        URI uri;
        try {
            uri = new URI(root);
        } catch (URISyntaxException exception) {
            throw new IOException(exception);
        }
        FileSystem jar = "jar".equals(uri.getScheme()) ? FileSystems.newFileSystem(uri, Map.of()) : null;
        try (jar) {
            Path base = jar == null ? Path.of(uri) : jar.getPath("/");
            try (Stream<Path> files = Files.walk(base)) {
                return files.map(file -> base.relativize(file).toString().replace('\\', '/'))
                        .filter(name -> name.endsWith(".class") && !name.endsWith("module-info.class") && !name.endsWith("package-info.class"))
                        .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                        .toList();
            }
        }
    }
}
