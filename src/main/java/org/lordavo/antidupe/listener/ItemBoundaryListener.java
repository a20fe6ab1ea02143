/*
 * Reports items that enter play for a player: ground pickups with the amount actually taken, and
 * the item drops of a block a player mined, with the block's namespaced material key. Both
 * handlers use MONITOR with ignoreCancelled, so only outcomes that no other handler cancelled
 * reach AuditService.
 */
package org.lordavo.antidupe.listener;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.lordavo.antidupe.audit.AuditService;

public final class ItemBoundaryListener implements Listener {

    private final AuditService audits;

    public ItemBoundaryListener(AuditService audits) {
        this.audits = audits;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGroundPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        ItemStack groundStack = event.getItem().getItemStack();
        // The amount taken is the ground amount minus what is left, floored at 0. For example, a
        // ground stack of 64 with 10 remaining gives 54.
        int pickedUp = Math.max(0, groundStack.getAmount() - event.getRemaining());
        audits.recordGroundPickup(player, groundStack, pickedUp);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMinedBlockDrops(BlockDropItemEvent event) {
        // Copy the dropped stacks and authorize them as drops of the mined block.
        List<ItemStack> drops = new ArrayList<>();
        for (Item entity : event.getItems()) {
            // Null entities and stacks are skipped. The copies keep the audited stacks separate
            // from the live drop entities.
            if (entity != null && entity.getItemStack() != null) {
                drops.add(entity.getItemStack().clone());
            }
        }
        audits.authorizeMinedBlockDrops(
                event.getPlayer(),
                drops,
                event.getBlockState().getType().getKey().toString()
        );
    }
}
