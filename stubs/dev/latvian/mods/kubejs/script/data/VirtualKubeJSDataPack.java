// Stand-in for KubeJS's VirtualKubeJSDataPack: a data pack held in memory.
package dev.latvian.mods.kubejs.script.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * Holds text by id and answers only for server data: namespaces, text by id, and ids under a
 * folder. Adding an id again replaces its text.
 */
public class VirtualKubeJSDataPack implements PackResources {
    public final boolean high;
    private final Map<ResourceLocation, String> locationToData = new HashMap<>();
    private final Map<String, String> pathToData = new HashMap<>();
    private final Set<String> namespaces = new HashSet<>();

    public VirtualKubeJSDataPack(boolean high) {
        this.high = high;
    }

    public void addData(ResourceLocation id, String content) {
        locationToData.put(id, content);
        pathToData.put("data/" + id.m_135827_() + "/" + id.m_135815_(), content);
        namespaces.add(id.m_135827_());
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        return type == PackType.SERVER_DATA ? namespaces : Set.of();
    }

    @Override
    public String read(PackType type, ResourceLocation location) {
        return type == PackType.SERVER_DATA ? locationToData.get(location) : null;
    }

    @Override
    public Collection<ResourceLocation> list(PackType type, String namespace, String folder) {
        if (type != PackType.SERVER_DATA) {
            return List.of();
        }
        return locationToData.keySet().stream()
                .filter(id -> id.m_135827_().equals(namespace) && id.m_135815_().startsWith(folder + "/"))
                .toList();
    }
}
