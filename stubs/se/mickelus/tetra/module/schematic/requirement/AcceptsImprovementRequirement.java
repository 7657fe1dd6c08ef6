// Stand-in for Tetra's accepts-improvement requirement: the major module in the slot takes the
// improvement at the level.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class AcceptsImprovementRequirement implements CraftingRequirement {
    private final String improvement;
    private final int level;

    public AcceptsImprovementRequirement(String improvement, int level) {
        this.improvement = improvement;
        this.level = level;
    }

    @Override
    public boolean test(CraftingContext context) {
        return context.targetMajorModule != null && context.targetMajorModule.acceptsImprovementLevel(improvement, level);
    }
}
