// Stand-in for Minecraft's Rarity, in Minecraft's order.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
