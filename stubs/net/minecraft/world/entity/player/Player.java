// Stand-in for Minecraft's Player: a name, an inventory and the perk levels Tetra keeps for it.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public class Player {
    private final String name;
    private final Inventory inventory;
    private final Map<String, Integer> perks;

    public Player(String name, List<ItemStack> items, Map<String, Integer> perks) {
        this.name = name;
        this.inventory = new Inventory(items);
        this.perks = perks;
    }

    /** getScoreboardName */
    public String m_6302_() {
        return name;
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    public int getPerkLevel(String perk) {
        return perks.getOrDefault(perk, 0);
    }
}
