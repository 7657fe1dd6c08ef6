// Stand-in for Tetra's ItemModule: a module for one slot, with its variants. A modular stack names
// the variant of each of its modules in its tag ("<module key>_variant").
package se.mickelus.tetra.module;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

import se.mickelus.tetra.module.data.AspectData;
import se.mickelus.tetra.module.data.VariantData;

public class ItemModule {
    private final String slot;
    private final String key;
    private final Map<String, VariantData> variants = new LinkedHashMap<>();

    public ItemModule(String slot, String key, VariantData... variants) {
        this.slot = slot;
        this.key = key;
        for (VariantData variant : variants) {
            this.variants.put(variant.key, variant);
        }
    }

    public String getSlot() {
        return slot;
    }

    public String getKey() {
        return key;
    }

    public VariantData getVariantData(ItemStack stack) {
        return variants.get(stack.getTag().get(key + "_variant"));
    }

    public AspectData getAspects(ItemStack stack) {
        return getVariantData(stack).aspects;
    }
}
