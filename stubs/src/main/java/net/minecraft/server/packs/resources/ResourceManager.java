// Stand-in for Minecraft's ResourceManager: finds and lists files across packs.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation location);

    // Files under path/ in every namespace whose location passes the filter
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    Stream<PackResources> m_7536_();
}
