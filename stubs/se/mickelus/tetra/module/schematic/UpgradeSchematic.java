// Stand-in for Tetra's UpgradeSchematic: what the workbench asks a schematic.
package se.mickelus.tetra.module.schematic;

import net.minecraft.world.item.ItemStack;

public interface UpgradeSchematic {
    String getKey();

    String[] getSources();

    boolean isRelevant(ItemStack targetStack);

    boolean isApplicableForSlot(String slot, ItemStack targetStack);

    boolean matchesRequirements(CraftingContext context);

    boolean isHoning();
}
