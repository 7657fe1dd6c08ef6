// Stand-in for Minecraft's AbstractContainerMenu, the base of an open container.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
