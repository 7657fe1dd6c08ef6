// Stand-in for Tetra's workbench block entity: where it stands, the stack on it and the schematics
// unlocked there.
package se.mickelus.tetra.blocks.workbench;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A plain class, not a block entity as Tetra's workbench is, so its stack and unlocks never change
 * after construction.
 */
public class WorkbenchTile {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;
    private final ItemStack target;
    private final ResourceLocation[] unlockedSchematics;

    public WorkbenchTile(Level level, BlockPos pos, BlockState state, ItemStack target, ResourceLocation... unlockedSchematics) {
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.target = target;
        this.unlockedSchematics = unlockedSchematics;
    }

    /** getLevel */
    public Level m_58904_() {
        return level;
    }

    /** getBlockPos */
    public BlockPos m_58899_() {
        return pos;
    }

    /** getBlockState */
    public BlockState m_58900_() {
        return state;
    }

    public ItemStack getTargetItemStack() {
        return target;
    }

    public ResourceLocation[] getUnlockedSchematics() {
        return unlockedSchematics;
    }
}
