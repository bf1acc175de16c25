/*
 * Wraps one run of the game for the tests: static helpers lay out the fixed game directory before
 * start, and instance methods read back what the running game serves, prints and writes. While a
 * game runs, System.err points at an in-memory buffer that log() searches; close stops the game,
 * puts the old stream back and prints the buffer to it. Because DIR never changes, each test calls
 * reset before writing its files.
 */
package com.hp.tetra_data_kubejs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;

// Plays the stand-in game on target/test-game (one game directory per test run) and reads what it serves and writes.
final class TestGame implements AutoCloseable {
    static final Path DIR = Path.of("target", "test-game").toAbsolutePath();
    static final Path EXPORTS = DIR.resolve("kubejs/server/generated/tetra_data_kubejs/tetra");

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream console = System.err;
    final Main game;

    private TestGame() throws Exception {
        // Everything the game writes to stderr during the run goes to the buffer log() reads.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            game = Main.start(DIR);
        } catch (Exception | Error exception) {
            System.setErr(console);
            throw exception;
        }
    }

    // Empties the game directory; each test then writes its own scripts and packs
    static void reset() throws IOException {
        if (Files.exists(DIR)) {
            try (Stream<Path> files = Files.walk(DIR)) {
                // Reverse order puts each path after its children, so files and inner folders are
                // deleted before the folders holding them.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
        Files.createDirectories(DIR);
    }

    static TestGame start() throws Exception {
        return new TestGame();
    }

    static void write(String path, String content) throws IOException {
        Path file = DIR.resolve(path);
        // Creates missing parent folders, so any relative path can be written in one call.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    static void startupScript(String name, String script) throws IOException {
        write("kubejs/startup_scripts/" + name, script);
    }

    static void serverScript(String name, String script) throws IOException {
        write("kubejs/server_scripts/" + name, script);
    }

    // A folder data pack under world/datapacks holding one tetra file
    static void packFile(String pack, String tetraPath, String json) throws IOException {
        // Rewritten on every call, so several files can go into one pack; the description is the
        // pack name.
        write("world/datapacks/" + pack + "/pack.mcmeta", "{\"pack\": {\"pack_format\": 15, \"description\": \"" + pack + "\"}}");
        write("world/datapacks/" + pack + "/data/tetra/" + tetraPath, json);
    }

    static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    // The tetra file as the server's resource manager serves it, or null
    JsonElement served(String tetraPath) throws IOException {
        // Looks the path up in the tetra namespace of the server's current resources; an empty
        // result gives null, which tests use to show a file is not served.
        var resource = game.server.getServerResources().f_206584_().m_213713_(new ResourceLocation("tetra", tetraPath));
        if (resource.isEmpty()) {
            return null;
        }
        try (Reader reader = resource.get().m_215508_()) {
            return JsonParser.parseReader(reader);
        }
    }

    static String typings() throws IOException {
        return Files.readString(DIR.resolve("kubejs/probe/generated/tetra_data_kubejs.generated.d.ts"));
    }

    List<String> run(String line) {
        List<String> output = new ArrayList<>();
        // Lines the game prints back for the input are collected in order.
        game.runLine(line, output::add);
        return output;
    }

    String log() {
        return log.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        game.stop();
        // Restored only after the game has stopped, so its shutdown output is still captured, then
        // the captured text is printed to the real stderr.
        System.setErr(console);
        System.err.print(log());
    }
}
