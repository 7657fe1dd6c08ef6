// Stand-in for Minecraft's Level: a dimension, by name.
package net.minecraft.world.level;

public record Level(String dimension) {
}
