// Stand-in for Tetra's "tetra:slot" requirement: the target slot is the given one.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class SlotRequirement implements CraftingRequirement {
    private final String slot;

    public SlotRequirement(String slot) {
        this.slot = slot;
    }

    @Override
    public boolean test(CraftingContext context) {
        return slot.equals(context.slot);
    }
}
