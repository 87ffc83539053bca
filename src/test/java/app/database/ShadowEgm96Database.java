package app.database;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Test-only: on a phone each test would be a new process, with a new database singleton. Robolectric keeps static
 * fields across tests, so the singleton would keep the first test's database file. A new Application (the next test)
 * clears the singleton before the real getInstance runs.
 */
@Implements(Egm96Database.class)
public class ShadowEgm96Database {

    private static Context owner;

    @Implementation
    protected static Egm96Database getInstance(Context context) {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            ReflectionHelpers.setStaticField(Egm96Database.class, "instance", null);
        }
        return reflector(Real.class).getInstance(context);
    }

    @ForType(Egm96Database.class)
    interface Real {
        @Static
        @Direct
        Egm96Database getInstance(Context context);
    }
}
