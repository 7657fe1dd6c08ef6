// Stand-in for Tetra's VariantData: one variant of a module.
package se.mickelus.tetra.module.data;

import java.util.Map;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public class VariantData {
    public String key;
    public boolean replace;
    public Set<TagKey<Item>> tags;
    public Rarity rarity;
    public AspectData aspects = new AspectData(Map.of());
}
