// Stand-in for Tetra's ConfigSchematic: a schematic defined by data. It is relevant to a modular
// item that has one of its slots, applies to such a slot when it holds a module, and is shown when
// honing is possible (for a hone schematic), the player carries a reveal material (when a reveal
// slot is set), its requirement holds and its preview is not "never".
package se.mickelus.tetra.module.schematic;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

import se.mickelus.tetra.ConfigHandler;
import se.mickelus.tetra.items.modular.IModularItem;

public class ConfigSchematic implements UpgradeSchematic {
    private final SchematicDefinition definition;
    private final String[] sources;

    public ConfigSchematic(SchematicDefinition definition, String... sources) {
        this.definition = definition;
        this.sources = sources;
    }

    @Override
    public String getKey() {
        return definition.key;
    }

    @Override
    public String[] getSources() {
        return sources;
    }

    @Override
    public boolean isRelevant(ItemStack targetStack) {
        List<String> slots = Arrays.asList(definition.slots);
        return targetStack.m_41720_() instanceof IModularItem item
                && Stream.concat(Arrays.stream(item.getMajorModuleKeys(targetStack)), Arrays.stream(item.getMinorModuleKeys(targetStack)))
                .anyMatch(slots::contains);
    }

    @Override
    public boolean isApplicableForSlot(String slot, ItemStack targetStack) {
        return Arrays.asList(definition.slots).contains(slot)
                && targetStack.m_41720_() instanceof IModularItem item
                && item.getModuleFromSlot(targetStack, slot) != null;
    }

    @Override
    public boolean matchesRequirements(CraftingContext context) {
        return (!definition.hone || ConfigHandler.moduleProgression.get() && IModularItem.isHoneable(context.targetStack))
                && (definition.materialRevealSlot < 0 || carriesRevealMaterial(context))
                && (definition.requirement == null || definition.requirement.test(context))
                && definition.preview != PreviewVisibility.never;
    }

    @Override
    public boolean isHoning() {
        return definition.hone;
    }

    /** A material is accepted when its item is one of the schematic's applicable materials. */
    public boolean acceptsMaterial(ItemStack targetStack, String slot, int materialSlot, ItemStack material) {
        return !material.m_41619_() && Arrays.asList(definition.applicableMaterials).contains(material.m_41720_().toString());
    }

    private boolean carriesRevealMaterial(CraftingContext context) {
        var inventory = context.player.m_150109_();
        for (int index = 0; index < inventory.m_6643_(); index++) {
            if (acceptsMaterial(context.targetStack, context.slot, definition.materialRevealSlot, inventory.m_8020_(index))) {
                return true;
            }
        }
        return false;
    }
}
