/*
 * Stand-in for Android's service manager (the phone's system side, which Robolectric only records):
 * startService / startForegroundService create the app's own service (declared in the manifest) and
 * deliver onStartCommand, and bindService connects to it with its onBind binder, as on a phone. A
 * binding without BIND_AUTO_CREATE waits until the service is started; callbacks are posted to the
 * main looper. Registered for every test in src/test/resources/robolectric.properties; intents for
 * other packages keep Robolectric's behaviour. running(Class) gives the instance the app started.
 */
package standin.phone;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceHost extends ShadowContextImpl {

    /** One service of the app: its instance once created, its start state and its connections. */
    private static class Record {
        final ComponentName component;
        Service service;
        boolean started;
        int startId;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Map<ServiceConnection, Intent> connections = new LinkedHashMap<>();

        Record(ComponentName component) {
            this.component = component;
        }
    }

    private static Application owner;
    private static final Map<ComponentName, Record> records = new HashMap<>();

    private static Map<ComponentName, Record> records() {
        // A new Application (the next test) starts with no running services.
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            records.clear();
        }
        return records;
    }

    /** The running instance of the app's service class, or null. */
    public static <T extends Service> T running(Class<T> serviceClass) {
        for (Record r : records().values()) {
            if (serviceClass.isInstance(r.service)) return serviceClass.cast(r.service);
        }
        return null;
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /** The app's own service the intent names, or null (other packages, undeclared). */
    private static ComponentName ownService(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static Record record(ComponentName component) {
        Record r = records().get(component);
        if (r == null) {
            r = new Record(component);
            records.put(component, r);
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    private static void create(Record r) {
        if (r.service != null) return;
        try {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(r.component.getClassName(), true,
                    RuntimeEnvironment.getApplication().getClassLoader());
            r.service = Robolectric.buildService(c, new Intent().setComponent(r.component)).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("service class missing: " + r.component, e);
        }
        for (Map.Entry<ServiceConnection, Intent> c : new ArrayList<>(r.connections.entrySet())) {
            connect(r, c.getKey(), c.getValue());
        }
    }

    private static void connect(Record r, ServiceConnection connection, Intent intent) {
        Intent.FilterComparison key = new Intent.FilterComparison(intent);
        IBinder binder = r.binders.get(key);
        if (!r.binders.containsKey(key)) {
            binder = r.service.onBind(intent);
            r.binders.put(key, binder);
        }
        if (binder != null) {
            connection.onServiceConnected(r.component, binder);
        } else {
            connection.onNullBinding(r.component);
        }
    }

    /**
     * Unlike Android, which calls onUnbind once the last client unbinds even if the service stays
     * started, this stub calls onUnbind only here, just before onDestroy. Any remaining connection
     * keeps the service alive whatever its flags, whereas Android counts only BIND_AUTO_CREATE
     * bindings when deciding whether a stopped service is destroyed.
     */
    private static void destroyIfUnused(Record r) {
        if (r.service != null && !r.started && r.connections.isEmpty()) {
            for (Intent.FilterComparison i : r.binders.keySet()) r.service.onUnbind(i.getIntent());
            r.service.onDestroy();
            records().remove(r.component);
        }
    }

    private ComponentName start(Intent intent, ComponentName recorded) {
        final ComponentName component = ownService(intent);
        if (component == null) return recorded;
        final Intent copy = new Intent(intent);
        main().post(() -> {
            Record r = record(component);
            create(r);
            r.started = true;
            r.service.onStartCommand(copy, 0, ++r.startId);
        });
        return component;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return start(service, super.startService(service));
    }

    /**
     * Unlike Android, nothing here makes the started service call startForeground within a time
     * limit, so a service that never does is not stopped or reported.
     */
    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        // Robolectric's startForegroundService calls startService, which starts the service above.
        return super.startForegroundService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        ComponentName component = ownService(intent);
        if (component == null) return super.stopService(intent);
        Record r = records().get(component);
        if (r == null || !r.started) return false;
        r.started = false;
        destroyIfUnused(r);
        return true;
    }

    private boolean bind(Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName component = ownService(intent);
        final Intent copy = new Intent(intent);
        main().post(() -> {
            Record r = record(component);
            r.connections.put(connection, copy);
            if (r.service != null) {
                connect(r, connection, copy);
            } else if ((flags & Context.BIND_AUTO_CREATE) != 0) {
                create(r);
            }
            // otherwise connected once the service is started
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return ownService(service) == null ? super.bindService(service, conn, flags) : bind(service, conn, flags);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, int flags, Executor executor, ServiceConnection conn) {
        return ownService(service) == null ? super.bindService(service, flags, executor, conn) : bind(service, conn, flags);
    }

    @Implementation
    @Override
    protected boolean bindServiceAsUser(Intent service, ServiceConnection conn, int flags, UserHandle user) {
        return ownService(service) == null ? super.bindServiceAsUser(service, conn, flags, user) : bind(service, conn, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        for (Record r : new ArrayList<>(records().values())) {
            if (r.connections.remove(conn) != null) {
                destroyIfUnused(r);
                return;
            }
        }
        super.unbindService(conn);
    }
}
