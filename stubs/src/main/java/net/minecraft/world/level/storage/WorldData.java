// Stand-in for Minecraft's WorldData (level.dat). Its data pack lists are read from <world>/level.json,
// {"DataPacks": {"Enabled": [...], "Disabled": [...]}}, where that file exists.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.DataPackConfig;
import net.minecraft.world.level.WorldDataConfiguration;

/**
 * Minecraft declares WorldData as an interface; this stub is a concrete class with its own JSON
 * loader.
 */
public class WorldData {
    private WorldDataConfiguration dataConfiguration;

    public WorldData(WorldDataConfiguration dataConfiguration) {
        this.dataConfiguration = dataConfiguration;
    }

    public static WorldData load(Path worldDirectory) throws IOException {
        Path levelFile = worldDirectory.resolve("level.json");
        JsonObject dataPacks = new JsonObject();
        if (Files.isRegularFile(levelFile)) {
            try (Reader reader = Files.newBufferedReader(levelFile)) {
                JsonElement packs = JsonParser.parseReader(reader).getAsJsonObject().get("DataPacks");
                dataPacks = packs == null ? dataPacks : packs.getAsJsonObject();
            }
        }
        return new WorldData(new WorldDataConfiguration(new DataPackConfig(ids(dataPacks, "Enabled"), ids(dataPacks, "Disabled"))));
    }

    private static List<String> ids(JsonObject dataPacks, String key) {
        List<String> ids = new ArrayList<>();
        if (dataPacks.has(key)) {
            dataPacks.getAsJsonArray(key).forEach(id -> ids.add(id.getAsString()));
        }
        return ids;
    }

    public WorldDataConfiguration m_6645_() {
        return dataConfiguration;
    }

    public void setDataConfiguration(WorldDataConfiguration dataConfiguration) {
        this.dataConfiguration = dataConfiguration;
    }
}
