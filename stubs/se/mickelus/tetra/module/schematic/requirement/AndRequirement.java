// Stand-in for Tetra's "tetra:and" requirement: every child holds.
package se.mickelus.tetra.module.schematic.requirement;

import java.util.Arrays;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class AndRequirement implements CraftingRequirement {
    private final CraftingRequirement[] requirements;

    public AndRequirement(CraftingRequirement... requirements) {
        this.requirements = requirements;
    }

    @Override
    public boolean test(CraftingContext context) {
        return Arrays.stream(requirements).allMatch(requirement -> requirement.test(context));
    }
}
