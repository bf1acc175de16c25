// Stand-in for Minecraft's PackResources: one pack's namespaces, files and listings.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    Set<String> m_5698_(PackType type);

    // The file, or null where this pack does not hold it
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);

    // Every file of the namespace under path/, by its location
    void listResources(PackType type, String namespace, String path, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output);

    @Override
    default void close() {
    }
}
