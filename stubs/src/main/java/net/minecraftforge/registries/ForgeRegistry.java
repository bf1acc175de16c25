// Stand-in for a Forge registry: the ids registered in it.
package net.minecraftforge.registries;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry {
    private final Set<ResourceLocation> keys = new LinkedHashSet<>();

    public void register(ResourceLocation key) {
        keys.add(key);
    }

    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(keys);
    }
}
