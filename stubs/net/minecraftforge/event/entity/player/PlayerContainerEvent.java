// Stand-in for Forge's PlayerContainerEvent: a player and the container menu they open.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.eventbus.api.Event;

/**
 * Extends Event directly here; in Forge it extends PlayerEvent, so listeners taking PlayerEvent
 * would receive it too.
 */
public class PlayerContainerEvent extends Event {
    private final Player player;
    private final AbstractContainerMenu container;

    public PlayerContainerEvent(Player player, AbstractContainerMenu container) {
        this.player = player;
        this.container = container;
    }

    public Player getEntity() {
        return player;
    }

    public AbstractContainerMenu getContainer() {
        return container;
    }

    public static class Open extends PlayerContainerEvent {
        public Open(Player player, AbstractContainerMenu container) {
            super(player, container);
        }
    }
}
