// Stand-in for Minecraft's PathPackResources: a folder pack (pack.mcmeta, data/<namespace>/<path>).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final Path root;

    public PathPackResources(Path root) {
        this.root = root;
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        Path directory = root.resolve(type.getDirectory());
        if (Files.isDirectory(directory)) {
            try (Stream<Path> children = Files.list(directory)) {
                // Any folder name is taken as a namespace here; Minecraft keeps only valid
                // namespaces and logs a warning for the rest.
                children.filter(Files::isDirectory).forEach(child -> namespaces.add(child.getFileName().toString()));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return namespaces;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        Path file = root.resolve(type.getDirectory()).resolve(location.m_135827_()).resolve(location.m_135815_());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output) {
        Path namespaceRoot = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = namespaceRoot.resolve(path);
        if (!Files.isDirectory(start)) {
            return;
        }
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).forEach(file -> {
                String relative = namespaceRoot.relativize(file).toString().replace('\\', '/');
                try {
                    output.accept(new ResourceLocation(namespace, relative), () -> Files.newInputStream(file));
                } catch (IllegalArgumentException exception) {
                    // Minecraft skips files whose names are not valid locations
                }
            });
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
