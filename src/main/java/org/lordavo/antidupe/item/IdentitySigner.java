/*
 * Produces and checks HMAC-SHA256 signatures over an item identity's version, serial and issuer,
 * with a separate check for the older form that also covered a content fingerprint. Both signing
 * paths build a NUL-separated UTF-8 string, MAC it with the key held since construction, and
 * encode the result as unpadded URL-safe Base64. Verification re-signs the supplied fields and
 * compares the decoded bytes. The key is final and is the only instance state.
 */
package org.lordavo.antidupe.item;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates server-issued HMAC signatures for item identities.
 *
 * <p>The current format signs the version, serial and issuer only; it does not sign the item's
 * content fingerprint.</p>
 */
public final class IdentitySigner {
    /**
     * The version is one of the signed fields, so a signature made under one version fails
     * verification under another.
     */
    public static final int CURRENT_VERSION = 2;

    private static final String ALGORITHM = "HmacSHA256";
    private final SecretKeySpec key;

    public IdentitySigner(byte[] secret) {
        // Null secrets and secrets shorter than 32 bytes are rejected; newSecret produces exactly
        // that minimum. The array is cloned so later writes to the caller's array cannot alter the
        // key.
        if (secret == null || secret.length < 32) throw new IllegalArgumentException("Identity signing secret must contain at least 32 bytes");
        this.key = new SecretKeySpec(secret.clone(), ALGORITHM);
    }

    public String sign(int version, String serial, String issuer) {
        try {
            // A fresh Mac per call means concurrent callers share no Mac state. Any failure, such
            // as an unavailable algorithm, surfaces as IllegalStateException.
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(key);
            byte[] signature = mac.doFinal(payload(version, serial, issuer));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not sign item identity", exception);
        }
    }

    public boolean verify(int version, String serial, String issuer, String signature) {
        // Recomputes the expected signature from the fields and compares it; a null or blank
        // supplied signature is false.
        return matches(sign(version, serial, issuer), signature);
    }

    /**
     * Verifies signatures produced by the legacy identity format, which also bound the identity to
     * the item's content fingerprint.
     */
    public boolean verifyLegacyContentBound(int version, String serial, String issuer,
            String fingerprint, String signature) {
        return matches(signLegacyContentBound(version, serial, issuer, fingerprint), signature);
    }

    public static byte[] newSecret() {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        return secret;
    }

    private static byte[] payload(int version, String serial, String issuer) {
        // NUL separators keep field boundaries distinct, e.g. version 2, serial "ab", issuer "c"
        // gives "2\0ab\0c", which differs from serial "a", issuer "bc". A null field becomes
        // empty, so null and "" sign identically.
        String value = version + "\0" + safe(serial) + "\0" + safe(issuer);
        return value.getBytes(StandardCharsets.UTF_8);
    }

    String signLegacyContentBound(int version, String serial, String issuer, String fingerprint) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(key);
            // Same layout as payload, with the fingerprint appended as a fourth NUL-separated
            // field.
            String value = version + "\0" + safe(serial) + "\0" + safe(issuer) + "\0" + safe(fingerprint);
            byte[] signature = mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not sign legacy item identity", exception);
        }
    }

    private static boolean matches(String expectedSignature, String suppliedSignature) {
        if (suppliedSignature == null || suppliedSignature.isBlank()) return false;
        try {
            // Both sides are decoded before comparing, so a supplied value matches with or without
            // trailing '=' padding. Malformed Base64 returns false rather than throwing.
            byte[] supplied = Base64.getUrlDecoder().decode(suppliedSignature);
            byte[] expected = Base64.getUrlDecoder().decode(expectedSignature);
            // MessageDigest.isEqual's running time does not depend on where the arrays first
            // differ.
            return MessageDigest.isEqual(expected, supplied);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
