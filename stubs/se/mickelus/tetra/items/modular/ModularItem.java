// Stand-in for Tetra's ModularItem: a modular item type with its major and minor slots.
package se.mickelus.tetra.items.modular;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import se.mickelus.tetra.module.ItemModule;
import se.mickelus.tetra.module.ModuleRegistry;

public class ModularItem extends Item implements IModularItem {
    private final String[] majorModuleKeys;
    private final String[] minorModuleKeys;

    public ModularItem(String id, Properties properties, String[] majorModuleKeys, String[] minorModuleKeys) {
        super(id, properties);
        this.majorModuleKeys = majorModuleKeys;
        this.minorModuleKeys = minorModuleKeys;
    }

    @Override
    public String[] getMajorModuleKeys(ItemStack stack) {
        return majorModuleKeys;
    }

    @Override
    public String[] getMinorModuleKeys(ItemStack stack) {
        return minorModuleKeys;
    }

    @Override
    public ItemModule getModuleFromSlot(ItemStack stack, String slot) {
        return ModuleRegistry.instance.getModule(stack.getTag().get(slot));
    }

    /** This stand-in caches nothing, so there is nothing to clear. */
    @Override
    public void clearCaches() {
    }
}
