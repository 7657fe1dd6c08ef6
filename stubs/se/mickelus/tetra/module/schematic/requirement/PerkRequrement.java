// Stand-in for Tetra's perk requirement: the player's level of the perk is in the range.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class PerkRequrement implements CraftingRequirement {
    private final String perk;
    private final IntegerPredicate level;

    public PerkRequrement(String perk, IntegerPredicate level) {
        this.perk = perk;
        this.level = level;
    }

    @Override
    public boolean test(CraftingContext context) {
        return context.player != null && level.test(context.player.getPerkLevel(perk));
    }
}
