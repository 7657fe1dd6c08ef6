// Stand-in for Minecraft's MultiPackResourceManager: one FallbackResourceManager per namespace.
// It implements the mod's accessor interface in place of the Mixin that would add it.
package net.minecraft.server.packs.resources;

import com.hp.tetra_data_kubejs.mixin.MultiPackResourceManagerAccessor;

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

public class MultiPackResourceManager implements CloseableResourceManager, MultiPackResourceManagerAccessor {
    private final Map<String, FallbackResourceManager> namespacedManagers = new HashMap<>();
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.packs = List.copyOf(packs);
        // Minecraft's version also reads each pack's pack.mcmeta filter section to hide files of
        // lower packs; this stub reads none.
        for (PackResources pack : this.packs) {
            for (String namespace : pack.m_5698_(type)) {
                namespacedManagers.computeIfAbsent(namespace, key -> new FallbackResourceManager(type, key)).m_215377_(pack);
            }
        }
    }

    @Override
    public Map<String, FallbackResourceManager> tetraDataKubejs$getNamespacedManagers() {
        return namespacedManagers;
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        FallbackResourceManager manager = namespacedManagers.get(location.m_135827_());
        return manager == null ? Optional.empty() : manager.m_213713_(location);
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> result = new TreeMap<>();
        namespacedManagers.values().forEach(manager -> result.putAll(manager.m_214159_(folder, filter)));
        return result;
    }

    @Override
    public Stream<PackResources> m_7536_() {
        return packs.stream();
    }
}
