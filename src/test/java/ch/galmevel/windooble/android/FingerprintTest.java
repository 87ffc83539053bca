package ch.galmevel.windooble.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.util2.FingerprintBuilder;

import org.junit.Test;

/** The installation and sensor records are re-sent only when this fingerprint changes. */
public class FingerprintTest {
    @Test
    public void sameFieldsGiveSameFingerprintAndAChangedFieldAnother() {
        String a = new FingerprintBuilder().addPart("id").addPart("x@example.org").computeFingerprint();
        String b = new FingerprintBuilder().addPart("id").addPart("x@example.org").computeFingerprint();
        String c = new FingerprintBuilder().addPart("id").addPart("y@example.org").computeFingerprint();
        assertEquals(a, b);
        assertNotEquals(a, c);
        assertEquals(64, a.length());
    }
}
