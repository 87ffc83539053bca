/*
 * Runs the real geoid-offset import, which tests otherwise skip, and checks that a GPS fix's
 * altitude is corrected by an offset interpolated from the imported grid.
 */
package ch.galmevel.windooble.android.measuring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.background.ShadowGeoidOffsetsExtractTask;
import ch.galmevel.windooble.android.Application;

@RunWith(RobolectricTestRunner.class)
public class Egm96ImportTest {

    @BeforeClass
    public static void importForReal() {
        // Set before any test builds the Application, whose start launches the import; cleared
        // after the class so other test classes skip it.
        System.setProperty(ShadowGeoidOffsetsExtractTask.IMPORT, "true");
    }

    @AfterClass
    public static void done() {
        System.clearProperty(ShadowGeoidOffsetsExtractTask.IMPORT);
    }

    @Test
    public void importedGridCorrectsAltitudeByInterpolatedOffset() throws InterruptedException {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Application started the import of the asset at its start; it runs on a real thread.
        for (int i = 0; i < 1200 && !app.isReady(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        MeasurementService service = MeasuringTest.connect();
        // 47.3 lies (47.3 − 47.25) / 0.25 = 0.2 of the way from 47.25 to 47.50, and 8.6 lies 0.4
        // of the way from 8.50 to 8.75, which gives the weights below.
        MeasuringTest.fix(47.3, 8.6, 500);

        // Asset nodes 47.25|8.50 = 47.37, 47.25|8.75 = 47.09, 47.50|8.50 = 47.42, 47.50|8.75 = 47.01,
        // weighted 0.8*0.6, 0.8*0.4, 0.2*0.6, 0.2*0.4: offset 47.2576
        assertEquals(500 - 47.2576, service.getLocationService().getLastLocation().getAltitude(), 1e-6);
    }
}
