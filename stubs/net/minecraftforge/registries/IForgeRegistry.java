// Stand-in for Forge's IForgeRegistry: the ids registered in one registry.
package net.minecraftforge.registries;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<V> {
    private final Set<ResourceLocation> keys;

    IForgeRegistry(Set<ResourceLocation> keys) {
        this.keys = keys;
    }

    public Set<ResourceLocation> getKeys() {
        return keys;
    }
}
