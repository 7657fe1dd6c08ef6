// Stand-in for Tetra's module requirement: the module in the slot has the key, the variant and a
// variant key that matches the material pattern, each when given.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class ModuleRequirement implements CraftingRequirement {
    private final String moduleKey;
    private final String moduleVariant;
    private final String materialPattern;

    public ModuleRequirement(String moduleKey, String moduleVariant, String materialPattern) {
        this.moduleKey = moduleKey;
        this.moduleVariant = moduleVariant;
        this.materialPattern = materialPattern;
    }

    @Override
    public boolean test(CraftingContext context) {
        if (context.targetModule == null) {
            return false;
        }
        String variant = context.targetModule.getVariantData(context.targetStack).key;
        return (moduleKey == null || moduleKey.equals(context.targetModule.getKey()))
                && (moduleVariant == null || moduleVariant.equals(variant))
                && (materialPattern == null || variant.matches(materialPattern));
    }
}
