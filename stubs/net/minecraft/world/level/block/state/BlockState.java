// Stand-in for Minecraft's BlockState: a block, by id.
package net.minecraft.world.level.block.state;

public record BlockState(String block) {
}
