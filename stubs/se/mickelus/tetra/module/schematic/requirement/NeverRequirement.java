// Stand-in for Tetra's "tetra:never" requirement: never holds.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class NeverRequirement implements CraftingRequirement {
    @Override
    public boolean test(CraftingContext context) {
        return false;
    }
}
