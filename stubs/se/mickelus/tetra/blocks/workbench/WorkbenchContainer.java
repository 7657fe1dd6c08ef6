// Stand-in for Tetra's workbench menu, opened on a workbench.
package se.mickelus.tetra.blocks.workbench;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class WorkbenchContainer extends AbstractContainerMenu {
    private final WorkbenchTile tile;

    public WorkbenchContainer(WorkbenchTile tile) {
        this.tile = tile;
    }

    public WorkbenchTile getTileEntity() {
        return tile;
    }
}
