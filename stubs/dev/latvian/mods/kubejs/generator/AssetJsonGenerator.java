// Stand-in for KubeJS's AssetJsonGenerator: keeps the asset JSON that plugins generate.
package dev.latvian.mods.kubejs.generator;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class AssetJsonGenerator {
    private final Map<ResourceLocation, JsonElement> generated = new LinkedHashMap<>();

    public void json(ResourceLocation id, JsonElement json) {
        generated.put(id, json);
    }

    public Map<ResourceLocation, JsonElement> getGenerated() {
        return generated;
    }
}
