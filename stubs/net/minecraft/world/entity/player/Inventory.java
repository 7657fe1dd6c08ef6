// Stand-in for Minecraft's player Inventory: its slots.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final List<ItemStack> items;

    public Inventory(List<ItemStack> items) {
        this.items = items;
    }

    /** getContainerSize */
    public int m_6643_() {
        // Counts only the given list, not armor or offhand slots as Minecraft does.
        return items.size();
    }

    /** getItem */
    public ItemStack m_8020_(int index) {
        return items.get(index);
    }
}
