// Stand-in for Tetra's "tetra:not" requirement: the child does not hold.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class NotRequirement implements CraftingRequirement {
    private final CraftingRequirement requirement;

    public NotRequirement(CraftingRequirement requirement) {
        this.requirement = requirement;
    }

    @Override
    public boolean test(CraftingContext context) {
        return !requirement.test(context);
    }
}
