// Stand-in for Minecraft's ItemStack: an item, a count and the stack's tag (string values).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private final int count;
    private final Map<String, String> tag = new LinkedHashMap<>();

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    /** getItem */
    public Item m_41720_() {
        return item;
    }

    /** getCount */
    public int m_41613_() {
        return count;
    }

    public Map<String, String> getTag() {
        return tag;
    }
}
