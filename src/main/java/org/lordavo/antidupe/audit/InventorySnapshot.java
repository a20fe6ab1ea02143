/*
 * Records how many tracked stackable items a set of inventories holds, keyed both by fingerprint
 * and by material, plus each slot's fingerprint and amount. capture walks each distinct inventory
 * slot by slot and adds transient stacks to the totals only. When enabled, it also descends into
 * bundle contents. Later checks read slotState and materialQuantityIncreasedComparedTo against an
 * earlier capture. A receipt cursor can be attached afterwards with withBoundaryReceiptCursor
 * without capturing again.
 */
package org.lordavo.antidupe.audit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.lordavo.antidupe.item.ItemFingerprinter;
import org.lordavo.antidupe.item.UniqueItemService;

public record InventorySnapshot(Map<String, Integer> totals,
                                Map<String, Integer> materialTotals,
                                Map<String, String> fingerprintMaterials,
                                IdentityHashMap<Inventory, List<SlotState>> slots,
                                long boundaryReceiptCursor) {
    /**
     * The receipt cursor defaults to 0.
     */
    public InventorySnapshot(Map<String, Integer> totals,
                             Map<String, Integer> materialTotals,
                             Map<String, String> fingerprintMaterials,
                             IdentityHashMap<Inventory, List<SlotState>> slots) {
        this(totals, materialTotals, fingerprintMaterials, slots, 0L);
    }

    /**
     * The material maps default to empty, so materialQuantityIncreasedComparedTo returns true for
     * every fingerprint on such a snapshot.
     */
    public InventorySnapshot(Map<String, Integer> totals, IdentityHashMap<Inventory, List<SlotState>> slots) {
        this(totals, Map.of(), Map.of(), slots, 0L);
    }

    /**
     * Returns a copy that shares the same maps and differs only in the cursor.
     */
    public InventorySnapshot withBoundaryReceiptCursor(long cursor) {
        return new InventorySnapshot(totals, materialTotals, fingerprintMaterials, slots, cursor);
    }

    public static InventorySnapshot capture(Collection<Inventory> inventories, ItemFingerprinter fingerprinter, UniqueItemService uniqueItems, ItemStack... transientStacks) {
        return capture(inventories, fingerprinter, uniqueItems, Map.of(), transientStacks);
    }

    public static InventorySnapshot capture(Collection<Inventory> inventories, ItemFingerprinter fingerprinter, UniqueItemService uniqueItems, Map<Inventory, Set<Integer>> excludedSlots, ItemStack... transientStacks) {
        Map<String, Integer> totals = new HashMap<>();
        Map<String, Integer> materialTotals = new HashMap<>();
        Map<String, String> fingerprintMaterials = new HashMap<>();
        IdentityHashMap<Inventory, List<SlotState>> slotMap = new IdentityHashMap<>();
        // Identity set: a null inventory, or one passed twice, is skipped, so its items are never
        // counted twice.
        Set<Inventory> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Inventory inventory : inventories) {
            if (inventory == null || !visited.add(inventory)) continue;
            Set<Integer> excluded = excludedSlots == null ? Set.of()
                    : excludedSlots.getOrDefault(inventory, Set.of());
            List<SlotState> states = new ArrayList<>(inventory.getSize());
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                // An excluded slot is recorded as EMPTY, and its stack, including any bundle
                // contents, stays out of all totals.
                if (excluded.contains(slot)) {
                    states.add(SlotState.EMPTY);
                    continue;
                }
                ItemStack item = inventory.getItem(slot);
                if (fingerprinter.isTrackedStackable(item)) {
                    String fingerprint = fingerprinter.fingerprint(item, uniqueItems.uniqueKey());
                    addOwnedTotals(item, fingerprint, totals, materialTotals, fingerprintMaterials);
                    states.add(new SlotState(fingerprint, item.getAmount()));
                } else {
                    states.add(SlotState.EMPTY);
                }
                addContainedBundleTotals(item, totals, materialTotals, fingerprintMaterials, fingerprinter, uniqueItems, 0);
            }
            // The per-inventory lists are made immutable, while slotMap itself stays an
            // IdentityHashMap as the record type requires.
            slotMap.put(inventory, List.copyOf(states));
        }
        // Transient stacks count toward totals but get no slot state; e.g. 16 here plus 48 in
        // slots gives a total of 64.
        if (transientStacks != null) {
            for (ItemStack item : transientStacks) {
                if (fingerprinter.isTrackedStackable(item)) {
                    String fingerprint = fingerprinter.fingerprint(item, uniqueItems.uniqueKey());
                    addOwnedTotals(item, fingerprint, totals, materialTotals, fingerprintMaterials);
                }
                addContainedBundleTotals(item, totals, materialTotals, fingerprintMaterials, fingerprinter, uniqueItems, 0);
            }
        }
        return new InventorySnapshot(Map.copyOf(totals), Map.copyOf(materialTotals), Map.copyOf(fingerprintMaterials), slotMap);
    }

    private static void addOwnedTotals(ItemStack item, String fingerprint,
                                       Map<String, Integer> totals,
                                       Map<String, Integer> materialTotals,
                                       Map<String, String> fingerprintMaterials) {
        totals.merge(fingerprint, item.getAmount(), Integer::sum);
        String material = item.getType().getKey().toString();
        materialTotals.merge(material, item.getAmount(), Integer::sum);
        // For each fingerprint, the first material seen is the one kept.
        fingerprintMaterials.putIfAbsent(fingerprint, material);
    }

    private static void addContainedBundleTotals(ItemStack container,
                                                 Map<String, Integer> totals,
                                                 Map<String, Integer> materialTotals,
                                                 Map<String, String> fingerprintMaterials,
                                                 ItemFingerprinter fingerprinter,
                                                 UniqueItemService uniqueItems,
                                                 int depth) {
        // Depth starts at 0 and returns once it passes 8, so at most nine nested levels are
        // counted; with recursive checking off, only a top-level bundle's direct contents count.
        if (!fingerprinter.bundleAccountingEnabled() || container == null || depth > 8) return;
        List<ItemStack> nestedItems = fingerprinter.bundleContents(container);
        if (nestedItems.isEmpty()) return;
        for (ItemStack nested : nestedItems) {
            // Nested items add to the totals like slot items but leave no slot state.
            if (fingerprinter.isTrackedStackable(nested)) {
                String fingerprint = fingerprinter.fingerprint(nested, uniqueItems.uniqueKey());
                addOwnedTotals(nested, fingerprint, totals, materialTotals, fingerprintMaterials);
            }
            if (fingerprinter.recursiveBundleContentCheck()) {
                addContainedBundleTotals(nested, totals, materialTotals, fingerprintMaterials,
                        fingerprinter, uniqueItems, depth + 1);
            }
        }
    }

    /**
     * Compares the whole material total, not the fingerprint total: e.g. 32 before and 40 now
     * gives true, 32 and 32 gives false. A null argument, or a fingerprint absent from this
     * snapshot, also gives true.
     */
    public boolean materialQuantityIncreasedComparedTo(InventorySnapshot before, String fingerprint) {
        if (before == null || fingerprint == null) return true;
        String material = fingerprintMaterials.get(fingerprint);
        if (material == null) return true;
        int observed = materialTotals.getOrDefault(material, 0);
        int expected = before.materialTotals.getOrDefault(material, 0);
        return observed > expected;
    }

    public SlotState slotState(Inventory inventory, int slot) {
        List<SlotState> states = slots.get(inventory);
        // An unknown inventory or an out-of-range slot reads as EMPTY instead of throwing.
        if (states == null || slot < 0 || slot >= states.size()) return SlotState.EMPTY;
        return states.get(slot);
    }

    public record SlotState(String fingerprint, int amount) {
        /**
         * Shared marker, with a null fingerprint and amount 0, for empty, excluded and untracked
         * slots.
         */
        public static final SlotState EMPTY = new SlotState(null, 0);
    }
}
