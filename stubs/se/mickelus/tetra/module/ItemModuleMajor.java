// Stand-in for Tetra's ItemModuleMajor: a module that takes improvements, each up to a level. A
// modular stack holds the level of each improvement in its tag ("<module key>:<improvement>").
package se.mickelus.tetra.module;

import java.util.Map;

import net.minecraft.world.item.ItemStack;

import se.mickelus.tetra.module.data.ImprovementData;
import se.mickelus.tetra.module.data.VariantData;

public class ItemModuleMajor extends ItemModule {
    private final Map<String, Integer> improvementMaxLevels;

    public ItemModuleMajor(String slot, String key, Map<String, Integer> improvementMaxLevels, VariantData... variants) {
        super(slot, key, variants);
        this.improvementMaxLevels = improvementMaxLevels;
    }

    public boolean acceptsImprovementLevel(String improvement, int level) {
        Integer maxLevel = improvementMaxLevels.get(improvement);
        return maxLevel != null && level >= 0 && level <= maxLevel;
    }

    public ImprovementData getImprovement(ItemStack stack, String improvement) {
        int level = getImprovementLevel(stack, improvement);
        if (level < 0) {
            return null;
        }
        ImprovementData data = new ImprovementData();
        data.key = improvement;
        data.level = level;
        return data;
    }

    /** -1 when the stack's module has no such improvement. */
    public int getImprovementLevel(ItemStack stack, String improvement) {
        String level = stack.getTag().get(getKey() + ":" + improvement);
        return level == null ? -1 : Integer.parseInt(level);
    }
}
