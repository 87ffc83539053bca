package app.util2;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes a SHA-256 fingerprint of a sequence of string parts.
 */
public class FingerprintBuilder {

    private static final String LOG_TAG = FingerprintBuilder.class.getSimpleName();

    private StringBuilder parts = new StringBuilder();

    /**
     * Builds the actual input of the fingerprint: the parts followed by a fixed suffix.
     */
    private String buildFingerprintInput() {
        StringBuilder result = new StringBuilder(parts);
        // Every input ends with the fixed suffix "|||2"; changing it changes every fingerprint
        // ever computed.
        result.append("|||")
                .append(2);
        return result.toString();
    }

    /**
     * Adds a part to the fingerprint. Provide as many strings as you have.
     *
     * A null part is added as "-".
     */
    public FingerprintBuilder addPart(String part) {
        // Each part is prefixed with "|||". A null part and a literal "-" produce the same input.
        parts.append("|||").append(part == null ? "-" : part);
        return this;
    }

    /**
     * Actually computes the fingerprint of the data provided until now and returns the result.
     * @return fingerprint or null if it could not be computed for some reason
     */
    public String computeFingerprint() {
        String fingerprintInput = buildFingerprintInput();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            messageDigest.update(fingerprintInput.getBytes());
            byte[] history = messageDigest.digest();
            // BigInteger drops leading zeros, so the hex result can be shorter than 64 characters.
            return new BigInteger(1, history).toString(16);
        } catch (NoSuchAlgorithmException e) {
            Log.w(LOG_TAG, "Could not find SHA-256 algorithm to compute fingerprint", e);
            return null;
        }
    }

}
