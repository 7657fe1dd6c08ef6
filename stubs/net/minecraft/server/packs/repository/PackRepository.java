// Stand-in for Minecraft's PackRepository: the folder packs in world/datapacks and the selection.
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
    private final Path directory;
    private final Map<String, PackResources> available = new TreeMap<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(Path directory) {
        this.directory = directory;
    }

    /** reload: rescans the folder; a selected pack that is gone is dropped. */
    public void m_10506_() {
        available.clear();
        if (Files.isDirectory(directory)) {
            try (Stream<Path> packs = Files.list(directory)) {
                // Only folders count as packs here; Minecraft also finds zip packs and the
                // built-in vanilla pack.
                packs.filter(Files::isDirectory).forEach(pack -> available.put("file/" + pack.getFileName(), new PathPackResources(pack)));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        selected.retainAll(available.keySet());
    }

    /** getAvailableIds */
    public Collection<String> m_10514_() {
        return List.copyOf(available.keySet());
    }

    /** getSelectedIds */
    public Collection<String> m_10523_() {
        return List.copyOf(selected);
    }

    /** Selects the given packs that are available, in the given order. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        ids.stream().filter(available::containsKey).distinct().forEach(selected::add);
    }

    public List<PackResources> openSelected() {
        return selected.stream().map(available::get).toList();
    }
}
