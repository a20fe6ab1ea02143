/*
 * Admin test command that duplicates the held stack into the player's own inventory, so the
 * duplication detector can be checked against a known copy. The held item is tagged and registered
 * as canonical at its hotbar slot, then the inventory is snapshotted and a clone is added.
 * Verification against that snapshot is scheduled, and a high-level log line records the test.
 */
package org.lordavo.antidupe.command;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.lordavo.antidupe.audit.AuditService;
import org.lordavo.antidupe.audit.InventorySnapshot;
import org.lordavo.antidupe.item.UniqueItemService;
import org.lordavo.antidupe.locale.LocaleManager;

public final class DupeCommand implements CommandExecutor {
    private final AuditService audits;
    private final UniqueItemService uniqueItems;
    private final LocaleManager locales;

    public DupeCommand(AuditService audits, UniqueItemService uniqueItems, LocaleManager locales) {
        this.audits      = audits;
        this.uniqueItems = uniqueItems;
        this.locales     = locales;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("antidupe.dupe")) {
            sender.sendMessage(locales.message(sender, "general.no-permission"));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(locales.message(sender, "general.players-only"));
            return true;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        // Refuses an empty hand, because there would be nothing to tag or clone.
        if (held.getType() == Material.AIR || held.getAmount() <= 0) {
            player.sendMessage(locales.message(player, "dupe.hold-item"));
            return true;
        }

        // Tagging and registration run before the clone is made, so the copy carries the same tag
        // and the canonical location is known when verification compares.
        uniqueItems.ensureTagged(held);
        int sourceSlot = player.getInventory().getHeldItemSlot();
        uniqueItems.registerCanonical(held, player.getUniqueId(), "player:" + player.getUniqueId() + ":inventory:" + sourceSlot);
        List<Inventory> scope = List.of(player.getInventory());
        // Taken before the copy is added, so the scheduled check sees the pre-duplication state.
        InventorySnapshot before = audits.snapshot(scope);
        ItemStack duplicate = held.clone();
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(duplicate.clone());
        // addItem returns whatever did not fit, and those stacks are dropped at the player's feet
        // so the full amount still enters the world.
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
        audits.verifyLater(player, scope, before, "admin /dupe test", true);

        player.sendMessage(locales.message(player, "dupe.success",
                "amount", duplicate.getAmount(), "item", held.getType().getKey().getKey()));
        audits.logHigh("[Anti-Dupe] ADMIN TEST: " + player.getName() + " used /dupe to clone "
                + duplicate.getAmount() + "x " + held.getType() + ". Detector verification scheduled. "
                + "Leftovers dropped: " + (!leftovers.isEmpty()));
        return true;
    }
}
