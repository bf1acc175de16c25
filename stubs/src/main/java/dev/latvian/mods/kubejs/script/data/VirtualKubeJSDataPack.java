// Stand-in for KubeJS's VirtualKubeJSDataPack: a data pack held in memory, filled while data loads.
package dev.latvian.mods.kubejs.script.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class VirtualKubeJSDataPack implements PackResources {
    private final Map<ResourceLocation, String> data = new ConcurrentHashMap<>();

    public void addData(ResourceLocation location, String content) {
        data.put(location, content);
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        data.keySet().forEach(location -> namespaces.add(location.m_135827_()));
        return namespaces;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        String content = data.get(location);
        return content == null ? null : () -> new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void listResources(PackType type, String namespace, String path, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output) {
        data.keySet().stream()
                .filter(location -> location.m_135827_().equals(namespace) && location.m_135815_().startsWith(path + "/"))
                .forEach(location -> output.accept(location, getResource(type, location)));
    }
}
