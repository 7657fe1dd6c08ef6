// Stand-in for Minecraft's FallbackResourceManager: the packs of one namespace; the last pushed wins.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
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
    private final PackType type;
    private final String namespace;
    private final List<PackResources> fallbacks = new ArrayList<>();

    public FallbackResourceManager(PackType type, String namespace) {
        this.type = type;
        this.namespace = namespace;
    }

    /** push */
    public void m_215377_(PackResources pack) {
        fallbacks.add(pack);
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int index = fallbacks.size() - 1; index >= 0; index--) {
            PackResources pack = fallbacks.get(index);
            try {
                // This stub reads each pack's file in full to find the top pack that has it;
                // Minecraft's only checks which pack has the file and reads it when the resource
                // is opened.
                String text = pack.read(type, location);
                if (text != null) {
                    return Optional.of(new Resource(() -> text));
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> result = new TreeMap<>();
        for (PackResources pack : fallbacks) {
            for (ResourceLocation location : pack.list(type, namespace, folder)) {
                if (filter.test(location)) {
                    result.put(location, new Resource(() -> pack.read(type, location)));
                }
            }
        }
        return result;
    }

    @Override
    public Stream<PackResources> m_7536_() {
        return fallbacks.stream();
    }
}
