// Stand-in for Minecraft's PackRepository over a world's datapacks folder: folder packs, ids file/<name>.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;

public class PackRepository {
    private final Path folder;
    private Map<String, PackResources> available = new TreeMap<>();
    private List<String> selected = new ArrayList<>();

    public PackRepository(Path folder) {
        this.folder = folder;
    }

    // Rescans the folder; selected packs that are gone stay out
    public void m_10506_() {
        Map<String, PackResources> found = new TreeMap<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> children = Files.list(folder)) {
                // Only folders that hold pack.mcmeta become packs here; Minecraft's folder source
                // also takes zip files, and the built-in vanilla pack is never listed.
                children.filter(child -> Files.isRegularFile(child.resolve("pack.mcmeta")))
                        .forEach(child -> found.put("file/" + child.getFileName(), new PathPackResources(child)));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        available = found;
        selected.retainAll(found.keySet());
    }

    public Collection<String> m_10514_() {
        return List.copyOf(available.keySet());
    }

    public Collection<String> m_10523_() {
        return List.copyOf(selected);
    }

    public void setSelected(Collection<String> ids) {
        selected = new ArrayList<>(ids.stream().distinct().filter(available::containsKey).toList());
    }

    public List<PackResources> openAllSelected() {
        return selected.stream().map(available::get).toList();
    }
}
