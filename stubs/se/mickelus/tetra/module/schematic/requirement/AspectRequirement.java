// Stand-in for Tetra's aspect requirement: the module in the slot has the aspect, at a level the
// predicate accepts when one is given.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.aspect.ItemAspect;
import se.mickelus.tetra.module.schematic.CraftingContext;

public class AspectRequirement implements CraftingRequirement {
    private final ItemAspect aspect;
    private final IntegerPredicate level;

    public AspectRequirement(ItemAspect aspect, IntegerPredicate level) {
        this.aspect = aspect;
        this.level = level;
    }

    @Override
    public boolean test(CraftingContext context) {
        if (context.targetModule == null) {
            return false;
        }
        var aspects = context.targetModule.getAspects(context.targetStack);
        return aspects.contains(aspect) && (level == null || level.test(aspects.getLevel(aspect)));
    }
}
