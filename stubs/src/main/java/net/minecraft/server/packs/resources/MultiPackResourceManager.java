// Stand-in for Minecraft's MultiPackResourceManager. Declared as an interface so that the Mixin stand-in can hand
// out a Proxy that also answers the mod's @Accessor interfaces; the managers are built once, when it is created.
package net.minecraft.server.packs.resources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import org.spongepowered.asm.mixin.Mixins;

/**
 * Minecraft's MultiPackResourceManager is a concrete class built with new; here instances come
 * only from of(), which wraps a Packs object in an accessor Proxy when an accessor mixin targets
 * this interface and otherwise returns it unwrapped.
 */
public interface MultiPackResourceManager extends CloseableResourceManager {
    static MultiPackResourceManager of(PackType type, List<PackResources> packs) {
        return Mixins.withAccessors(MultiPackResourceManager.class, new Packs(type, packs));
    }

    final class Packs implements MultiPackResourceManager {
        private final Map<String, FallbackResourceManager> namespacedManagers = new HashMap<>();
        private final List<PackResources> packs;

        private Packs(PackType type, List<PackResources> packs) {
            this.packs = List.copyOf(packs);
            for (PackResources pack : this.packs) {
                for (String namespace : pack.m_5698_(type)) {
                    namespacedManagers.computeIfAbsent(namespace, ns -> new FallbackResourceManager(type, ns)).m_215377_(pack);
                }
            }
        }

        @Override
        public Optional<Resource> m_213713_(ResourceLocation location) {
            FallbackResourceManager manager = namespacedManagers.get(location.m_135827_());
            return manager == null ? Optional.empty() : manager.m_213713_(location);
        }

        @Override
        public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> found = new TreeMap<>();
            namespacedManagers.values().forEach(manager -> found.putAll(manager.m_214159_(path, filter)));
            return found;
        }

        @Override
        public Stream<PackResources> m_7536_() {
            return packs.stream();
        }

        @Override
        public void close() {
            packs.forEach(PackResources::close);
        }
    }
}
