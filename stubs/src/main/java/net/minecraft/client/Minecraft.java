// Stand-in for Minecraft's client: the running client, if any, and its language settings from options.txt.
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.resources.language.LanguageManager;

public class Minecraft {
    private static Minecraft instance;

    private final LanguageManager languageManager;

    public Minecraft(Path gameDirectory) throws IOException {
        Path options = gameDirectory.resolve("options.txt");
        List<String> lines = Files.isRegularFile(options) ? Files.readAllLines(options) : List.of();
        String language = lines.stream()
                .filter(line -> line.startsWith("lang:"))
                .map(line -> line.substring("lang:".length()).trim())
                .findFirst()
                .orElse("en_us");
        this.languageManager = new LanguageManager(language);
        instance = this;
    }

    // null where no client runs
    public static Minecraft m_91087_() {
        return instance;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    public void stop() {
        // Minecraft's own stop only ends the run loop and keeps the instance; here m_91087_ then
        // gives null.
        instance = null;
    }
}
