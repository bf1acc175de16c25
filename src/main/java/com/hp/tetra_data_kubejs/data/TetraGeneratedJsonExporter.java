/*
 * Writes scripted Tetra JSON as pretty-printed files under KubeJS's
 * server/generated/tetra_data_kubejs folder, only for the directories listed in
 * EXPORTED_DIRECTORIES. prepareExports wipes each listed folder that has at least one scripted
 * entry, and writeEntry places each entry's JSON at a path built from its resource id. Calling
 * prepareExports after writeEntry would delete the files just written, so clearing has to come
 * first. I/O failures are logged as warnings and never thrown.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public final class TetraGeneratedJsonExporter {
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = KubeJSPaths.DIRECTORY.resolve("server").resolve("generated").resolve("tetra_data_kubejs");
    /**
     * Filled once in the static block; entries whose directory is not a key here are skipped by
     * both public methods.
     */
    private static final Map<String, Path> EXPORTED_DIRECTORIES = new LinkedHashMap<>();

    private TetraGeneratedJsonExporter() {
    }

    /**
     * Does nothing for a null or empty collection, so old exports survive a run with no scripted
     * entries; a listed folder with no matching entry also keeps its old files.
     */
    public static void prepareExports(Collection<ScriptedTetraEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Path> exportEntry : EXPORTED_DIRECTORIES.entrySet()) {
            boolean hasScriptedEntries = entries.stream().anyMatch(entry -> exportEntry.getKey().equals(entry.getDirectory()));
            if (!hasScriptedEntries) {
                continue;
            }

            try {
                clearDirectory(exportEntry.getValue());
                // Recreated after clearing, so the folder exists even if no file is later written
                // to it.
                Files.createDirectories(exportEntry.getValue());
            } catch (IOException exception) {
                TetraDataKubejs.LOGGER.warn("Failed to prepare generated {} json export directory", exportEntry.getKey(), exception);
            }
        }
    }

    public static void writeEntry(ScriptedTetraEntry entry, JsonElement json) {
        if (entry == null || json == null || json.isJsonNull()) {
            return;
        }

        Path exportDirectory = EXPORTED_DIRECTORIES.get(entry.getDirectory());
        if (exportDirectory == null) {
            return;
        }

        ResourceLocation resourceId = entry.getResourceId();
        if (resourceId == null) {
            return;
        }

        // The output path joins the id's m_135827_() and then its m_135815_() under ROOT, and
        // missing parent folders are created first.
        Path output = ROOT.resolve(resourceId.m_135827_()).resolve(resourceId.m_135815_());
        try {
            Files.createDirectories(output.getParent());
            // The trailing line separator is part of the compared contents, so an equal file is
            // left untouched.
            String contents = PRETTY_GSON.toJson(json) + System.lineSeparator();
            // Skip the write when the file already holds identical contents.
            if (!Files.exists(output) || !Files.readString(output, StandardCharsets.UTF_8).equals(contents)) {
                Files.writeString(output, contents, StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            TetraDataKubejs.LOGGER.warn("Failed to write generated {} json {}", entry.getDirectory(), output, exception);
        }
    }

    /**
     * Deleting in reverse path order removes every file and subfolder before its parent folder.
     * The IOException is wrapped to leave the lambda, then unwrapped below so callers still get an
     * IOException.
     */
    private static void clearDirectory(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }

        try (Stream<Path> paths = Files.walk(directory)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException exception) {
                    throw new RuntimeException(exception);
                }
            });
        } catch (RuntimeException exception) {
            if (exception.getCause() instanceof IOException ioException) {
                throw ioException;
            }
            throw exception;
        }
    }

    static {
        EXPORTED_DIRECTORIES.put("materials", ROOT.resolve(TetraDataUtil.TETRA_NAMESPACE).resolve("materials"));
        EXPORTED_DIRECTORIES.put("improvements", ROOT.resolve(TetraDataUtil.TETRA_NAMESPACE).resolve("improvements"));
        EXPORTED_DIRECTORIES.put("modules", ROOT.resolve(TetraDataUtil.TETRA_NAMESPACE).resolve("modules"));
        EXPORTED_DIRECTORIES.put("schematics", ROOT.resolve(TetraDataUtil.TETRA_NAMESPACE).resolve("schematics"));
    }
}
