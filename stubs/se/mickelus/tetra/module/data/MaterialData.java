// Stand-in for Tetra's MaterialData: the item properties a material passes on.
package se.mickelus.tetra.module.data;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public class MaterialData {
    public Set<TagKey<Item>> tags;
    public Rarity rarity;
}
