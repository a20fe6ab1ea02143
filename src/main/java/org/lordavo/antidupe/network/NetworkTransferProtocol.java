/*
 * A single-use, in-memory transfer ticket that holds the expected inventory hash and an expiry
 * time. The first claim made before expiry consumes the ticket and ends in VERIFIED or REJECTED
 * depending on the hash comparison. `claim` is synchronized, so concurrent callers see only one
 * transition out of PREPARED, and every later claim gets ALREADY_CLAIMED.
 */
package org.lordavo.antidupe.network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Objects;

public final class NetworkTransferProtocol {

    public enum State {PREPARED, CLAIMED, VERIFIED, REJECTED, EXPIRED}

    /**
     * A CLAIMED result corresponds to the VERIFIED state, and HASH_MISMATCH corresponds to
     * REJECTED.
     */
    public enum Claim {CLAIMED, ALREADY_CLAIMED, EXPIRED, HASH_MISMATCH}

    private final String expectedHash;
    private final Instant expiresAt;
    private State state = State.PREPARED;
    private String claimedServer;

    public NetworkTransferProtocol(String expectedHash, Instant expiresAt) {
        this.expectedHash = Objects.requireNonNull(expectedHash);
        this.expiresAt = Objects.requireNonNull(expiresAt);
    }

    public synchronized Claim claim(String serverId, String arrivedHash, Instant now) {
        // Expiry is checked first, so a late call reports EXPIRED even after an earlier claim; the
        // state becomes EXPIRED only while unclaimed. Exactly at expiresAt counts as expired.
        if (!now.isBefore(expiresAt)) {
            if (state == State.PREPARED) state = State.EXPIRED;
            return Claim.EXPIRED;
        }
        if (state != State.PREPARED) {
            return Claim.ALREADY_CLAIMED;
        }

        // The ticket is consumed and the claiming server is recorded before the hash is checked,
        // so a mismatch still shows who used it and cannot be retried.
        state = State.CLAIMED;
        claimedServer = serverId;

        if (!MessageDigests.constantTimeEquals(expectedHash, arrivedHash)) {
            state = State.REJECTED;
            return Claim.HASH_MISMATCH;
        }

        state = State.VERIFIED;
        return Claim.CLAIMED;
    }

    public State state() { return state; }
    public String claimedServer() { return claimedServer; }

    private static final class MessageDigests {
        /**
         * A null on either side counts as unequal, so a null arrival hash yields HASH_MISMATCH.
         * `MessageDigest.isEqual` takes time independent of where the first differing byte is.
         */
        private static boolean constantTimeEquals(String left, String right) {
            if (left == null || right == null) return false;
            return MessageDigest.isEqual(
                    left.getBytes(StandardCharsets.UTF_8),
                    right.getBytes(StandardCharsets.UTF_8)
            );
        }
    }
}
