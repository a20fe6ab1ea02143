/*
 * Parses a mode case-insensitively, falling back to AUDIT for null or unknown input.
 */
package org.lordavo.antidupe.audit;

import java.util.Locale;

public enum AuditMode {
    AUDIT,
    QUARANTINE;

    public static AuditMode parse(String input) {
        try {
            return AuditMode.valueOf(input.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return AUDIT;
        }
    }
}
