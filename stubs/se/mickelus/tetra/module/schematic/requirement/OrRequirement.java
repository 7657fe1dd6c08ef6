// Stand-in for Tetra's "tetra:or" requirement: some child holds.
package se.mickelus.tetra.module.schematic.requirement;

import java.util.Arrays;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class OrRequirement implements CraftingRequirement {
    private final CraftingRequirement[] requirements;

    public OrRequirement(CraftingRequirement... requirements) {
        this.requirements = requirements;
    }

    @Override
    public boolean test(CraftingContext context) {
        return Arrays.stream(requirements).anyMatch(requirement -> requirement.test(context));
    }
}
