/*
 * Joins strings in call order, each preceded by a separator, and hashes them with SHA-256 into a
 * hex string; callers chain add calls and then call toHexString, which appends the version marker
 * to a copy only, so more strings can still be added afterwards.
 */
package ch.galmevel.windooble.android.utils;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Fingerprint {
    private static final String TAG = Fingerprint.class.getSimpleName();

    private static final int FINGERPRINT_VERSION = 2; // Increment this to invalidate old fingerprints

    private static final String FINGERPRINT_SEPARATOR = "|||";

    private StringBuilder data = new StringBuilder();

    public Fingerprint add(String string) {
        data.append(FINGERPRINT_SEPARATOR);
        // A null value is stored as a dash, so add(null) and add("-") give the same fingerprint.
        data.append(string == null ? "-" : string);
        return this;
    }

    public String toHexString() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(toDataString().getBytes());
            byte[] digestBytes = md.digest();
            return new BigInteger(1, digestBytes).toString(16);
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, "Could not find SHA-256 algorithm to compute fingerprint", e);
        }

        return null;
    }

    private String toDataString() {
        return new StringBuilder(data)
                .append(FINGERPRINT_SEPARATOR)
                .append(FINGERPRINT_VERSION).toString();
    }
}
