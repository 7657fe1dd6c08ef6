// Stand-in for Tetra's has-improvement requirement: the major module in the slot has the
// improvement, at a level the predicate accepts when one is given.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class HasImprovementRequirement implements CraftingRequirement {
    private final String improvement;
    private final IntegerPredicate level;

    public HasImprovementRequirement(String improvement, IntegerPredicate level) {
        this.improvement = improvement;
        this.level = level;
    }

    @Override
    public boolean test(CraftingContext context) {
        return context.targetMajorModule != null
                && context.targetMajorModule.getImprovement(context.targetStack, improvement) != null
                && (level == null || level.test(context.targetMajorModule.getImprovementLevel(context.targetStack, improvement)));
    }
}
