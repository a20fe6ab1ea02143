/*
 * Keeps a queue of recent command entries per player UUID and caps both the entries per player and
 * the number of players. All public methods lock this instance. Limits are passed on each call and
 * raised to at least 1.
 */
package org.lordavo.antidupe.recovery;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Thread-safe rolling command storage; the access-ordered map evicts the least recently used players first.
 */
final class CommandHistoryBuffer {
    /**
     * With access order on, get and computeIfAbsent move a player to the end, so iteration starts
     * at the player least recently added to or read.
     */
    private final LinkedHashMap<UUID, ArrayDeque<CommandHistoryEntry>> histories = new LinkedHashMap<>(16, 0.75f, true);

    synchronized void add(UUID playerUuid, CommandHistoryEntry entry, int commandsPerPlayer, int maximumPlayers) {
        if (playerUuid == null || entry == null) {
            return;
        }
        int commandLimit = Math.max(1, commandsPerPlayer);
        int playerLimit = Math.max(1, maximumPlayers);
        // The lookup marks this player as most recent before trimPlayers runs, so the player who
        // was just recorded is evicted last.
        ArrayDeque<CommandHistoryEntry> commands = histories.computeIfAbsent(playerUuid, ignored -> new ArrayDeque<>());
        commands.addLast(entry);
        // Oldest entries leave from the front: with a limit of 3, a fourth command drops the first
        // one.
        while (commands.size() > commandLimit) {
            commands.removeFirst();
        }
        trimPlayers(playerLimit);
    }

    synchronized List<CommandHistoryEntry> snapshot(UUID playerUuid, int limit) {
        if (playerUuid == null || limit <= 0) {
            return List.of();
        }
        // This get also counts as an access, so reading a player's history protects it from
        // eviction.
        ArrayDeque<CommandHistoryEntry> commands = histories.get(playerUuid);
        if (commands == null || commands.isEmpty()) {
            return List.of();
        }
        List<CommandHistoryEntry> newestFirst = new ArrayList<>();
        // Walking backwards yields the newest entries first and stops once limit entries are
        // taken.
        Iterator<CommandHistoryEntry> iterator = commands.descendingIterator();
        while (iterator.hasNext() && newestFirst.size() < limit) {
            newestFirst.add(iterator.next());
        }
        return List.copyOf(newestFirst);
    }

    synchronized void trim(int commandsPerPlayer, int maximumPlayers) {
        int commandLimit = Math.max(1, commandsPerPlayer);
        for (ArrayDeque<CommandHistoryEntry> commands : histories.values()) {
            while (commands.size() > commandLimit) {
                commands.removeFirst();
            }
        }
        trimPlayers(Math.max(1, maximumPlayers));
    }

    synchronized void clear() {
        histories.clear();
    }

    /**
     * Removes entries from the head of the iteration, which holds the least recently used players,
     * until the map fits. Callers already hold the lock.
     */
    private void trimPlayers(int maximumPlayers) {
        Iterator<Map.Entry<UUID, ArrayDeque<CommandHistoryEntry>>> iterator = histories.entrySet().iterator();
        while (histories.size() > maximumPlayers && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }
}
