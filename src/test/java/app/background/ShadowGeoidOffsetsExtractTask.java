package app.background;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test-only: Application starts the EGM96 import (about a million rows, some seconds) on a background thread at every
 * start, so in every test, each with a fresh database, and the thread would outlive a short test. The real import
 * runs only while the system property IMPORT is "true" (set by a test class before its tests start, or by the
 * launcher); otherwise the task ends at once, as if the asset held no rows.
 */
@Implements(GeoidOffsetsExtractTask.class)
public class ShadowGeoidOffsetsExtractTask extends ShadowPausedAsyncTask<Void, Void, String> {

    public static final String IMPORT = "windooble.test.egm96Import";

    @RealObject
    private GeoidOffsetsExtractTask realTask;

    @Implementation
    protected String doInBackground(Void... params) {
        return Boolean.getBoolean(IMPORT) ? reflector(TaskReflector.class, realTask).doInBackground(params) : null;
    }

    @ForType(GeoidOffsetsExtractTask.class)
    interface TaskReflector {
        @Direct
        String doInBackground(Void... params);
    }
}
