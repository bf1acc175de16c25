// Stand-in for Minecraft's FallbackResourceManager: one namespace's packs, the last pushed winning.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class FallbackResourceManager implements ResourceManager {
    private final List<PackResources> fallbacks = new ArrayList<>();
    private final PackType type;
    private final String namespace;

    public FallbackResourceManager(PackType type, String namespace) {
        this.type = type;
        this.namespace = namespace;
    }

    public void m_215377_(PackResources pack) {
        fallbacks.add(pack);
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int i = fallbacks.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> stream = fallbacks.get(i).getResource(type, location);
            if (stream != null) {
                return Optional.of(new Resource(stream));
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (PackResources pack : fallbacks) {
            pack.listResources(type, namespace, path, (location, stream) -> {
                if (filter.test(location)) {
                    found.put(location, new Resource(stream));
                }
            });
        }
        return found;
    }

    @Override
    public Stream<PackResources> m_7536_() {
        return fallbacks.stream();
    }
}
