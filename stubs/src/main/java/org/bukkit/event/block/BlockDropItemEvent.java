// Stand-in for the Paper API: a mined block's drops, already lying in the world.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockDropItemEvent extends Event implements Cancellable {
    private final Player player;
    private final BlockState blockState;
    private final List<Item> items;
    private boolean cancelled;

    public BlockDropItemEvent(Player player, BlockState blockState, List<Item> items) {
        this.player = player;
        this.blockState = blockState;
        this.items = items;
    }

    public Player getPlayer() { return player; }
    /** The block as it was before it broke. */
    public BlockState getBlockState() { return blockState; }
    public List<Item> getItems() { return items; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
