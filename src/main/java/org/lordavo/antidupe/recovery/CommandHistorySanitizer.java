/*
 * Turns a raw command line into a single-line display string. Control characters become spaces,
 * runs of spaces collapse, section signs become ampersands and a leading slash is ensured. The
 * arguments of a sensitive label are replaced with a marker, and the result is cut to a length
 * cap. Labels are compared after lowercasing and after stripping slashes and any namespace prefix.
 */
package org.lordavo.antidupe.recovery;

import java.util.Locale;
import java.util.Set;

/**
 * Redacts arguments for authentication-like commands while preserving the command label.
 *
 * <p>Redaction is label-based, not context-based. A command with a configured label
 * loses its entire argument string.</p>
 */
public final class CommandHistorySanitizer {
    public record SanitizedCommand(String command, boolean redacted) {
    }

    private CommandHistorySanitizer() {
    }

    public static SanitizedCommand sanitize(String input, Set<String> sensitiveLabels, int maximumLength) {
        String normalized = normalizeInput(input);
        // Only one leading slash is removed here; extra slashes stay in the displayed label, but
        // normalizeLabel drops them for the comparison.
        String withoutSlash = normalized.startsWith("/") ? normalized.substring(1) : normalized;
        int separator = firstWhitespace(withoutSlash);
        String displayedLabel = separator < 0 ? withoutSlash : withoutSlash.substring(0, separator);
        String comparisonLabel = normalizeLabel(displayedLabel);
        boolean hasArguments = separator >= 0 && !withoutSlash.substring(separator).trim().isEmpty();
        // Configured labels go through the same normalization, so "/ns:login secret" matches a
        // configured "login".
        boolean sensitive = sensitiveLabels != null
                && sensitiveLabels.stream().map(CommandHistorySanitizer::normalizeLabel).anyMatch(comparisonLabel::equals);
        // A sensitive label with no arguments, such as "/login" alone, is kept as typed and is not
        // flagged as redacted.
        boolean redacted = sensitive && hasArguments;
        String result = redacted
                ? "/" + displayedLabel + " [arguments redacted]"
                : normalized.startsWith("/") ? normalized : "/" + normalized;
        // The cap is at least 32. A longer result keeps cap-1 characters plus an ellipsis, so 40
        // characters with cap 32 become 31 plus '…'.
        int safeMaximum = Math.max(32, maximumLength);
        if (result.length() > safeMaximum) {
            result = result.substring(0, Math.max(0, safeMaximum - 1)) + '…';
        }
        return new SanitizedCommand(result, redacted);
    }

    static String normalizeLabel(String label) {
        if (label == null) {
            return "";
        }
        String normalized = label.strip().toLowerCase(Locale.ROOT);
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        // lastIndexOf removes every namespace level, so "a:b:login" becomes "login".
        int namespace = normalized.lastIndexOf(':');
        return namespace >= 0 ? normalized.substring(namespace + 1) : normalized;
    }

    private static String normalizeInput(String input) {
        if (input == null || input.isBlank()) {
            return "/unknown";
        }
        StringBuilder result = new StringBuilder(input.length());
        boolean previousSpace = false;
        for (int i = 0; i < input.length(); i++) {
            char current = input.charAt(i);
            // Any ISO control character, newlines and tabs included, becomes a space so the entry
            // stays on one line.
            if (current == '\n' || current == '\r' || current == '\t' || Character.isISOControl(current)) {
                current = ' ';
            }
            if (current == '§') {
                current = '&';
            }
            // Only consecutive ' ' characters collapse; other non-control whitespace passes
            // through unchanged.
            if (current == ' ') {
                if (previousSpace) {
                    continue;
                }
                previousSpace = true;
            } else {
                previousSpace = false;
            }
            result.append(current);
        }
        // Input made only of control characters is not blank, but it strips to empty here and
        // falls back to "/unknown".
        String normalized = result.toString().strip();
        return normalized.isEmpty() ? "/unknown" : normalized;
    }

    private static int firstWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
