/*
 * Stand-in for the phone's process boundary around the app's local broadcasts: on a phone each start
 * of the app is a new process with its own LocalBroadcastManager, while Robolectric keeps one JVM and
 * the library's singleton for every test, so receivers of an earlier test's services would still get
 * the next test's broadcasts. Here getInstance gives one manager per Application instance.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package standin.phone;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(LocalBroadcastManager.class)
public class ShadowProcessBroadcasts {

    private static final Map<Context, LocalBroadcastManager> managers = new WeakHashMap<>();

    @Implementation
    protected static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        LocalBroadcastManager manager = managers.get(app);
        if (manager == null) {
            try {
                Constructor<LocalBroadcastManager> c = LocalBroadcastManager.class.getDeclaredConstructor(Context.class);
                c.setAccessible(true);
                manager = c.newInstance(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            managers.put(app, manager);
        }
        return manager;
    }
}
