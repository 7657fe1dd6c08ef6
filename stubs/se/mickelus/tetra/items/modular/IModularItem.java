// Stand-in for Tetra's IModularItem: an item built from modules in named slots. A modular stack
// names the module in each slot in its tag ("<slot>" = module key); "honing_available" = "true"
// marks a stack that can be honed.
package se.mickelus.tetra.items.modular;

import net.minecraft.world.item.ItemStack;

import se.mickelus.tetra.module.ItemModule;

public interface IModularItem {
    String[] getMajorModuleKeys(ItemStack stack);

    String[] getMinorModuleKeys(ItemStack stack);

    ItemModule getModuleFromSlot(ItemStack stack, String slot);

    void clearCaches();

    static boolean isHoneable(ItemStack stack) {
        return "true".equals(stack.getTag().get("honing_available"));
    }
}
