package org.lordavo.antidupe.recovery;

/**
 * One sanitized command from a player's recent command history.
 */
public record CommandHistoryEntry(String executedAt, String command, boolean cancelled, boolean redacted) {
}
