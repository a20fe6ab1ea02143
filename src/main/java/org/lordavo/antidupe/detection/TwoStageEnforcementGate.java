package org.lordavo.antidupe.detection;

import java.util.HashMap;
import java.util.Map;

/**
 * Confirms a detected excess only when later observations still see it. The staging observe is the
 * first match; at least two matches, or the configured number when higher, confirm. An observation
 * without excess, or a candidate older than the expiry counted from its first sighting, clears it.
 * Every decision but PENDING drops the entry, so staged keys never pile up.
 */
public final class TwoStageEnforcementGate {
    public enum Decision { PENDING, CONFIRMED, CLEARED }

    private final int requiredMatches;
    private final long candidateExpiryMillis;
    private final Map<String, Candidate> candidates = new HashMap<>();

    public TwoStageEnforcementGate(int requiredMatches, long candidateExpiryMillis) {
        this.requiredMatches = Math.max(2, requiredMatches);
        this.candidateExpiryMillis = candidateExpiryMillis;
    }

    public Decision observe(String candidateKey, long expected, long observed, long nowMillis) {
        if (observed <= expected) {
            candidates.remove(candidateKey);
            return Decision.CLEARED;
        }
        Candidate candidate = candidates.get(candidateKey);
        // An unknown key is a new staging, also for a confirmation staged before a reload replaced
        // the gate. Expired leftovers are pruned here.
        if (candidate == null) {
            candidates.values().removeIf(old -> nowMillis - old.firstSeenMillis() > candidateExpiryMillis);
            candidates.put(candidateKey, new Candidate(1, nowMillis));
            return Decision.PENDING;
        }
        if (nowMillis - candidate.firstSeenMillis() > candidateExpiryMillis) {
            candidates.remove(candidateKey);
            return Decision.CLEARED;
        }
        int matches = candidate.matches() + 1;
        if (matches >= requiredMatches) {
            candidates.remove(candidateKey);
            return Decision.CONFIRMED;
        }
        candidates.put(candidateKey, new Candidate(matches, candidate.firstSeenMillis()));
        return Decision.PENDING;
    }

    public void clear(String candidateKey) {
        candidates.remove(candidateKey);
    }

    private record Candidate(int matches, long firstSeenMillis) {
    }
}
