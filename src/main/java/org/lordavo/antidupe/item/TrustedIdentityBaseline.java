package org.lordavo.antidupe.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Retains the token occurrences of a trusted item snapshot as a multiset.
 *
 * <p>Each occurrence can be consumed once; a second copy of the same token is treated as a new
 * occurrence. The slot-aware entry points accept an occurrence only when the token is unchanged in
 * its original slot or on the cursor.</p>
 */
public final class TrustedIdentityBaseline {
    private final Map<String, Integer> remaining;
    private final List<String> slotTokens;
    private final String cursorToken;
    private boolean cursorConsumed;

    private TrustedIdentityBaseline(Map<String, Integer> remaining, List<String> slotTokens, String cursorToken) {
        // The arguments are copied, so later changes by the caller do not affect the counts.
        this.remaining = new HashMap<>(remaining);
        this.slotTokens = Collections.unmodifiableList(new ArrayList<>(slotTokens));
        this.cursorToken = cursorToken;
    }

    public static TrustedIdentityBaseline fromTokens(Collection<String> tokens) {
        Map<String, Integer> counts = new HashMap<>();
        if (tokens != null) {
            // Null tokens are skipped and duplicates are counted. Example: ["A", "A", "B"] gives
            // {A=2, B=1}.
            for (String token : tokens) if (token != null) counts.merge(token, 1, Integer::sum);
        }
        // There are no slots and no cursor, so only isNewOccurrence can consume from this
        // baseline.
        return new TrustedIdentityBaseline(counts, List.of(), null);
    }

    /**
     * Creates a trusted quantity multiset while retaining ordered same-location exceptions.
     *
     * <p>{@code slotTokens} are indexed by container slot; the cursor token is kept outside that
     * list and can be consumed at most once. The counts include the cursor token, when present,
     * and cap both paths to the number of occurrences.</p>
     */
    public static TrustedIdentityBaseline fromSlots(List<String> slotTokens, String cursorToken) {
        Map<String, Integer> counts = new HashMap<>();
        if (slotTokens != null) {
            for (String token : slotTokens) if (token != null) counts.merge(token, 1, Integer::sum);
        }
        // The cursor adds one to the shared count. Example: slots [A, null] with cursor A gives
        // A=2.
        if (cursorToken != null) counts.merge(cursorToken, 1, Integer::sum);
        return new TrustedIdentityBaseline(counts, slotTokens == null ? List.of() : slotTokens, cursorToken);
    }

    /**
     * Consumes a same-slot occurrence when the token in that slot is unchanged and an occurrence
     * of it remains.
     */
    public boolean consumeSameSlot(int slot, String token) {
        if (token == null || slot < 0 || slot >= slotTokens.size()) return false;
        // Even when the slot matches, this draws on the shared count, so earlier consumption of
        // the same token elsewhere can leave nothing.
        return Objects.equals(slotTokens.get(slot), token) && consume(token);
    }

    /**
     * Consumes the cursor occurrence when the cursor token is unchanged and the cursor has not
     * already been consumed.
     */
    public boolean consumeSameCursor(String token) {
        if (cursorConsumed || token == null || !Objects.equals(cursorToken, token)) return false;
        // The flag is set before consuming, so a failed consume still uses up the single cursor
        // chance.
        cursorConsumed = true;
        return consume(token);
    }

    public boolean isNewOccurrence(String token) {
        // A null token always counts as new.
        if (token == null) return true;
        return !consume(token);
    }

    private boolean consume(String token) {
        int count = remaining.getOrDefault(token, 0);
        if (count <= 0) return false;
        // Entries that reach zero are removed, so the map holds only positive counts.
        if (count == 1) remaining.remove(token);
        else remaining.put(token, count - 1);
        return true;
    }
}
