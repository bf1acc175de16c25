// Stand-in for KubeJS's AssetJsonGenerator: writes each generated client asset as a JSON file under
// kubejs/exported/assets/<namespace>/<path>.json, where a person can read it.
package dev.latvian.mods.kubejs.generator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;

/**
 * KubeJS keeps generated assets in memory; this stub writes files instead.
 */
public class AssetJsonGenerator {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public void json(ResourceLocation id, JsonElement json) {
        Path file = KubeJSPaths.EXPORTED.resolve("assets").resolve(id.m_135827_()).resolve(id.m_135815_() + ".json");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
