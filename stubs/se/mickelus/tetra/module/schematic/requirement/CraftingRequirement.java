// Stand-in for Tetra's CraftingRequirement: a condition on a crafting context.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.module.schematic.CraftingContext;

public interface CraftingRequirement {
    boolean test(CraftingContext context);
}
