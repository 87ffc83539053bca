/*
 * Stand-in for the phone's handling of the back key where Robolectric's ShadowActivity differs from it:
 * on a phone, back on an activity that doesn't handle it finishes the activity through its own finish()
 * (so an override that sets a result runs), while ShadowActivity marks it finished directly. Everything
 * else is Robolectric's ShadowActivity. Registered for every test in
 * src/test/resources/robolectric.properties.
 */
package standin.phone;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowPhoneActivity extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected void onBackPressed() {
        realActivity.finish();
    }
}
