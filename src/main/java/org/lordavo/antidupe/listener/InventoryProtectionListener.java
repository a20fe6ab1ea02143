/*
 * Watches inventory events for audited players and, before each change takes effect, records a
 * rollback point and a snapshot of the affected inventories, usually with the cursor. The snapshot
 * and a reason string then go to an AuditService verify or accept method that runs later. Views
 * from a trusted external plugin snapshot only the bottom inventory, add a unique-item identity
 * baseline, and are handled as accepted grants. Result-slot clicks at listed workstations carry
 * copies of the top contents and the result to a workstation or merchant check. Crafting goes to a
 * crafting check.
 */
package org.lordavo.antidupe.listener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.audit.AuditService;
import org.lordavo.antidupe.audit.InventorySnapshot;
import org.lordavo.antidupe.compatibility.InventoryTrust;
import org.lordavo.antidupe.item.TrustedIdentityBaseline;
import org.lordavo.antidupe.item.UniqueItemService;
import org.lordavo.antidupe.rollback.InventoryRollbackService;

public final class InventoryProtectionListener implements Listener {

    private final AntiDupePlugin plugin;
    private final AuditService audits;
    private final UniqueItemService uniqueItems;
    private final InventoryRollbackService rollbacks;

    public InventoryProtectionListener(
            AntiDupePlugin plugin,
            AuditService audits,
            UniqueItemService uniqueItems,
            InventoryRollbackService rollbacks
    ) {
        this.plugin = plugin;
        this.audits = audits;
        this.uniqueItems = uniqueItems;
        this.rollbacks = rollbacks;
    }

    /**
     * MONITOR with ignoreCancelled means InventoryTrust only sees opens that no other handler
     * cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        InventoryTrust.observeInventoryOpen(plugin, event.getInventory());
    }

    /**
     * LOWEST priority runs before most other handlers, so the snapshot comes before their changes.
     * ignoreCancelled is off so that cancelled clicks in trusted external GUIs still reach the
     * check at the cancel test below.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // When scansWorld returns false, nothing is captured, not even a rollback point.
        if (!audits.scansWorld(player)) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        // Inventories this plugin owns are left to its own code.
        if (InventoryTrust.isAntiDupeOwned(plugin, top)) {
            return;
        }
        String trustedPlugin = InventoryTrust.trustedExternalPlugin(plugin, top);
        // A cancelled click in an untrusted view stops here. In a trusted external view it
        // continues and is treated as a possible grant.
        if (event.isCancelled() && trustedPlugin == null) {
            return;
        }
        // Crafting clicks are handled by onCraft.
        if (event instanceof CraftItemEvent) {
            return;
        }

        // Capture a rollback point before the click mutates the inventories.
        rollbacks.capture(player, "before inventory click", false);

        Inventory bottom = event.getView().getBottomInventory();
        List<Inventory> scope = scope(top, bottom);
        // For trusted GUIs only the player's bottom inventory and cursor are counted, so the GUI's
        // top contents are not compared.
        InventorySnapshot before = trustedPlugin == null
                ? audits.snapshotView(event.getView(), event.getCursor())
                : audits.snapshot(List.of(bottom), event.getCursor());
        // The identity baseline exists only on the trusted path and is null otherwise.
        TrustedIdentityBaseline identityBaseline = trustedPlugin == null
                ? null
                : uniqueItems.captureTrustedGrantBaseline(player, event.getCursor());
        String reason = "inventory click " + event.getAction();
        // Bundle actions are found by the action's enum name containing "BUNDLE". The config flag
        // defaults to true when the key is missing.
        boolean bundleAction = event.getAction().name().contains("BUNDLE");
        if (bundleAction && plugin.getConfig().getBoolean("transaction-handlers.bundles.enabled", true)) {
            reason += " [bundle conservation validator]";
        }
        // Furnace, blast furnace, smoker and brewing views add a validator tag. For example, a
        // smoker click with PICKUP_ALL and the handler enabled gives the reason "inventory click
        // PICKUP_ALL [smoker conservation validator]".
        String processingHandler = processingHandlerName(event.getView().getTopInventory().getType());
        if (processingHandler != null
                && plugin.getConfig().getBoolean("transaction-handlers." + processingHandler + ".enabled", true)) {
            reason += " [" + processingHandler + " conservation validator]";
        }

        InventoryType topType = event.getView().getTopInventory().getType();
        // Result-slot clicks at validated workstations, outside trusted GUIs, return here and skip
        // the checks below.
        if (event.getSlotType() == InventoryType.SlotType.RESULT
                && isValidatedWorkstation(topType) && trustedPlugin == null) {
            // With the handler disabled, the click is logged and skipped, though the rollback
            // point above was already captured.
            if (!workstationHandlerEnabled(topType)) {
                plugin.consoleLog()
                        .high("Skipped disabled " + handlerName(topType) + " transaction handler for " + player.getName());
                return;
            }
            // The result and the top contents are copied before the click consumes inputs, because
            // the later check needs the earlier state.
            ItemStack result = event.getCurrentItem() == null ? null : event.getCurrentItem().clone();
            ItemStack[] topBefore = cloneContents(event.getView().getTopInventory().getContents());
            if (topType == InventoryType.MERCHANT
                    && event.getView().getTopInventory() instanceof MerchantInventory merchant) {
                // Record the recipe's uses so the later check can see how many trades were made.
                MerchantRecipe selected = merchant.getSelectedRecipe();
                // With no selected recipe, the uses count is 0.
                int usesBefore = selected == null ? 0 : selected.getUses();
                audits.verifyMerchantResultLater(player, event.getView(), before, topBefore, result, usesBefore, reason + " [villager trade result]");
            } else {
                // Validate against the whole workstation input, not only the taken stack.
                audits.verifyWorkstationResultLater(player, event.getView(), before, topBefore, result,
                        reason + " [" + handlerName(topType) + " result]");
            }
            return;
        }

        // The trusted path is checked first, so a bundle click in a trusted GUI is handled as a
        // grant, not by the bundle check.
        if (trustedPlugin != null) {
            audits.acceptExternalGrantLater(
                    player,
                    List.of(bottom),
                    before,
                    identityBaseline,
                    reason + " [trusted external GUI: " + trustedPlugin + " / " + event.getView().getTitle() + "]"
            );
        } else if (bundleAction && plugin.getConfig().getBoolean("transaction-handlers.bundles.enabled", true)) {
            // Bundle clicks get their own conservation check.
            audits.verifyBundleViewLater(player, event.getView(), before, reason);
        } else {
            audits.verifyViewLater(player, event.getView(), before, reason);
        }
    }

    /**
     * Unlike onClick, cancelled crafts are ignored, and external GUIs get no trusted handling
     * here.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!audits.scansWorld(player)) {
            return;
        }
        if (InventoryTrust.isAntiDupeOwned(plugin, event.getView().getTopInventory())) {
            return;
        }
        // With the crafting handler disabled, crafts are not checked and no rollback point is
        // taken.
        if (!plugin.getConfig().getBoolean("transaction-handlers.crafting.enabled", true)) {
            return;
        }

        rollbacks.capture(player, "before crafting transaction", false);
        InventorySnapshot before = audits.snapshotView(event.getView(), event.getCursor());
        // Copy the matrix and recipe result before the craft consumes the ingredients.
        ItemStack[] matrixBefore = cloneContents(event.getInventory().getMatrix());
        // The result is null when the event has no recipe or the recipe has no result. Otherwise
        // it is a copy, so later changes to the recipe's stack do not reach it.
        ItemStack result = event.getRecipe() == null || event.getRecipe().getResult() == null
                ? null
                : event.getRecipe().getResult().clone();
        audits.verifyCraftingLater(player, event.getView(), before, matrixBefore, result,
                "crafting " + event.getAction());
    }

    /**
     * Follows onClick's trusted and cancel rules but uses getOldCursor, the cursor before the drag
     * spread it. Drags have no workstation or bundle handling.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!audits.scansWorld(player)) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        if (InventoryTrust.isAntiDupeOwned(plugin, top)) {
            return;
        }
        String trustedPlugin = InventoryTrust.trustedExternalPlugin(plugin, top);
        if (event.isCancelled() && trustedPlugin == null) {
            return;
        }
        rollbacks.capture(player, "before inventory drag", false);

        Inventory bottom = event.getView().getBottomInventory();
        InventorySnapshot before = trustedPlugin == null
                ? audits.snapshotView(event.getView(), event.getOldCursor())
                : audits.snapshot(List.of(bottom), event.getOldCursor());
        TrustedIdentityBaseline identityBaseline = trustedPlugin == null
                ? null
                : uniqueItems.captureTrustedGrantBaseline(player, event.getOldCursor());
        if (trustedPlugin != null) {
            audits.acceptExternalGrantLater(
                    player,
                    List.of(bottom),
                    before,
                    identityBaseline,
                    "inventory drag [trusted external GUI: " + trustedPlugin + " / " + event.getView().getTitle() + "]"
            );
        } else {
            audits.verifyViewLater(player, event.getView(), before, "inventory drag");
        }
    }

    /**
     * The world check is skipped because no player is known yet when this runs.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onHopper(InventoryMoveItemEvent event) {
        // Transfers touching exempt custom inventories are not audited.
        if (InventoryTrust.isExemptCustomInventory(plugin, event.getSource())
                || InventoryTrust.isExemptCustomInventory(plugin, event.getDestination())) {
            return;
        }
        List<Inventory> scope = scope(event.getSource(), event.getDestination());
        // The viewer is the first player viewing the source, else the first viewing the
        // destination, else null.
        Player viewer = event.getSource().getViewers().stream().filter(Player.class::isInstance).map(Player.class::cast)
                .findFirst()
                .orElseGet(() -> event.getDestination().getViewers().stream().filter(Player.class::isInstance)
                        .map(Player.class::cast)
                        .findFirst()
                        .orElse(null));
        // The viewer's own inventory is in the scope, so what they move in by hand is not new.
        if (viewer != null) scope.add(viewer.getInventory());
        // The later check also counts this player's cursor, so the snapshot counts it too.
        InventorySnapshot before = audits.snapshot(scope, viewer == null ? null : viewer.getItemOnCursor());
        // Transfers that no player is viewing are snapshotted but not verified.
        if (viewer != null) {
            audits.verifyLater(viewer, scope, before, "automated inventory transfer");
        }
    }

    /**
     * Waits 20 ticks, one second at the normal tick rate, then audits unique items in the
     * inventory and ender chest. The world check runs when the task executes, not at join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Player player = event.getPlayer();
            if (!audits.scansWorld(player)) {
                return;
            }
            audits.auditUniqueItems(player, List.of(player.getInventory(), player.getEnderChest()), "join audit");
        }, 20L);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!audits.scansWorld(player)) {
            return;
        }
        List<Inventory> scope = List.of(player.getInventory()); // offhand lives in the player inventory
        // This snapshot leaves out the cursor.
        InventorySnapshot before = audits.snapshot(scope);
        audits.verifyLater(player, scope, before, "offhand swap");
    }

    /**
     * Returns the config key part for processing stations, or null for types with no processing
     * validator.
     */
    private static String processingHandlerName(InventoryType type) {
        return switch (type) {
            case FURNACE -> "furnace";
            case BLAST_FURNACE -> "blast-furnace";
            case SMOKER -> "smoker";
            case BREWING -> "brewing";
            default -> null;
        };
    }

    /**
     * The per-handler key falls back to the shared key, which in turn defaults to true. For an
     * anvil, "transaction-handlers.anvil.enabled" is used if it is set, else
     * "transaction-handlers.workstation-results.enabled", else true.
     */
    private boolean workstationHandlerEnabled(InventoryType type) {
        return plugin.getConfig().getBoolean(
                "transaction-handlers." + handlerName(type) + ".enabled",
                plugin.getConfig().getBoolean("transaction-handlers.workstation-results.enabled", true));
    }

    /**
     * Unlisted types map to "workstation-results", so their per-handler key and the fallback key
     * are the same.
     */
    private static String handlerName(InventoryType type) {
        return switch (type) {
            case ANVIL -> "anvil";
            case GRINDSTONE -> "grindstone";
            case SMITHING -> "smithing";
            case STONECUTTER -> "stonecutter";
            case CARTOGRAPHY -> "cartography";
            case LOOM -> "loom";
            case MERCHANT -> "villager-trades";
            default -> "workstation-results";
        };
    }

    /**
     * Lists the seven types whose result-slot clicks take the workstation path in onClick. Each
     * one has its own entry in handlerName.
     */
    private static boolean isValidatedWorkstation(InventoryType type) {
        return type == InventoryType.ANVIL
                || type == InventoryType.GRINDSTONE
                || type == InventoryType.SMITHING
                || type == InventoryType.STONECUTTER
                || type == InventoryType.CARTOGRAPHY
                || type == InventoryType.LOOM
                || type == InventoryType.MERCHANT;
    }

    /**
     * Copies slot by slot, keeping nulls and the array length, so later changes to the live stacks
     * do not alter the copy.
     */
    private static ItemStack[] cloneContents(ItemStack[] contents) {
        ItemStack[] copy = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            copy[i] = contents[i] == null ? null : contents[i].clone();
        }
        return copy;
    }

    /**
     * Removes repeated inventories and keeps the first-seen order, so a source that is also the
     * destination appears once. Returns a mutable list because onHopper adds the viewer's
     * inventory to it.
     */
    private static List<Inventory> scope(Inventory... inventories) {
        return new ArrayList<>(new LinkedHashSet<>(List.of(inventories)));
    }
}
