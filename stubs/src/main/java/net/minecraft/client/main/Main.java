// Stand-in for Minecraft's client main: plays a single-player game for the mods on the class path, on the game
// directory given as the first argument. Forge loading -> KubeJS plugins' registerEvents -> startup scripts ->
// plugins' initStartup -> client (plugins' generateAssetJsons, language) -> integrated server on <gameDir>/world.
// Then each line of standard input: "/..." runs as a console command (permission level 4); any other line is a
// translation key, with optional arguments after it, shown through I18n.get. End of input or "stop" ends the game.
package net.minecraft.client.main;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.KubeJSPlugins;
import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;

public final class Main {
    private static final List<String> VANILLA_ATTRIBUTES = List.of(
            "generic.max_health", "generic.follow_range", "generic.knockback_resistance", "generic.movement_speed",
            "generic.flying_speed", "generic.attack_damage", "generic.attack_knockback", "generic.attack_speed",
            "generic.armor", "generic.armor_toughness", "generic.luck", "zombie.spawn_reinforcements", "horse.jump_strength"
    );

    public final Minecraft client;
    public final MinecraftServer server;

    private Main(Minecraft client, MinecraftServer server) {
        this.client = client;
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Main game = start(Path.of(args.length > 0 ? args[0] : "."));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            game.runLine(line, System.out::println);
        }
        game.stop();
    }

    public static Main start(Path gameDirectory) throws Exception {
        VANILLA_ATTRIBUTES.forEach(attribute -> ForgeRegistries.ATTRIBUTES.register(new ResourceLocation("minecraft", attribute)));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ModLoader.loadMods(gameDirectory, loader, true);
        KubeJSPlugins.load(loader);
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::registerEvents);
        new ScriptManager(ScriptType.STARTUP).loadFromDirectory();
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::initStartup);

        Minecraft client = new Minecraft(gameDirectory);
        AssetJsonGenerator generator = new AssetJsonGenerator();
        KubeJSPlugins.forEachPlugin(plugin -> plugin.generateAssetJsons(generator));

        MinecraftServer server = new MinecraftServer(gameDirectory.resolve("world"));
        server.start();
        return new Main(client, server);
    }

    public void runLine(String line, Consumer<String> output) {
        String trimmed = line.trim();
        if (trimmed.startsWith("/")) {
            server.getCommands().performPrefixedCommand(new CommandSourceStack(server, 4, output), trimmed);
        } else if (!trimmed.isEmpty()) {
            String[] words = trimmed.split("\\s+");
            output.accept(I18n.get(words[0], (Object[]) Arrays.copyOfRange(words, 1, words.length)));
        }
    }

    public void stop() {
        server.stop();
        client.stop();
    }
}
