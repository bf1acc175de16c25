// Stand-in for Tetra's ModuleRegistry: the modules read from tetra:modules/... on the last data load, one per slot;
// the effects their variants use are registered by key.
package se.mickelus.tetra.module;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManager;

import se.mickelus.tetra.effect.ItemEffect;

public class ModuleRegistry {
    public static ModuleRegistry instance = new ModuleRegistry();

    private List<ItemModule> modules = List.of();

    public Collection<ItemModule> getAllModules() {
        return modules;
    }

    public void loadModules(ResourceManager resourceManager) {
        List<ItemModule> loaded = new ArrayList<>();
        resourceManager.m_214159_("modules", location -> "tetra".equals(location.m_135827_()) && location.m_135815_().endsWith(".json"))
                .forEach((location, resource) -> {
                    try (Reader reader = resource.m_215508_()) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        if (json.has("slots")) {
                            json.getAsJsonArray("slots").forEach(slot -> loaded.add(new ItemModule(slot.getAsString())));
                        }
                        if (json.has("variants")) {
                            for (JsonElement variant : json.getAsJsonArray("variants")) {
                                JsonElement effects = variant.getAsJsonObject().get("effects");
                                if (effects != null && effects.isJsonObject()) {
                                    effects.getAsJsonObject().keySet().forEach(ItemEffect::get);
                                }
                            }
                        }
                    } catch (Exception exception) {
                        LogUtils.getLogger().warn("Failed to load module {}", location, exception);
                    }
                });
        modules = List.copyOf(loaded);
    }
}
