// Stand-in for Minecraft's Item: an item type, named by its id.
package net.minecraft.world.item;

public class Item {
    private final String id;

    public Item(String id, Properties properties) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }

    /** Stand-in for Minecraft's Item.Properties. */
    public static class Properties {
    }
}
