// Stand-in for Tetra's CraftingContext: what requirements are tested against; the module in the
// target slot is looked up from the target stack.
package se.mickelus.tetra.module.schematic;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import se.mickelus.tetra.items.modular.IModularItem;
import se.mickelus.tetra.module.ItemModule;
import se.mickelus.tetra.module.ItemModuleMajor;

public class CraftingContext {
    public final Level world;
    public final BlockPos pos;
    public final BlockState blockState;
    public final Player player;
    public final ItemStack targetStack;
    public final String slot;
    public final ResourceLocation[] unlocks;
    public final ItemModule targetModule;
    public final ItemModuleMajor targetMajorModule;

    public CraftingContext(Level world, BlockPos pos, BlockState blockState, Player player, ItemStack targetStack,
                           String slot, ResourceLocation[] unlocks) {
        this.world = world;
        this.pos = pos;
        this.blockState = blockState;
        this.player = player;
        this.targetStack = targetStack;
        this.slot = slot;
        this.unlocks = unlocks;
        this.targetModule = targetStack.m_41720_() instanceof IModularItem item ? item.getModuleFromSlot(targetStack, slot) : null;
        this.targetMajorModule = targetModule instanceof ItemModuleMajor major ? major : null;
    }
}
