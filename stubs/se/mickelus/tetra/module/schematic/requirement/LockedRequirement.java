// Stand-in for Tetra's "tetra:locked" requirement: the workbench has unlocked the key.
package se.mickelus.tetra.module.schematic.requirement;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class LockedRequirement implements CraftingRequirement {
    private final ResourceLocation key;

    public LockedRequirement(ResourceLocation key) {
        this.key = key;
    }

    @Override
    public boolean test(CraftingContext context) {
        return Arrays.asList(context.unlocks).contains(key);
    }
}
