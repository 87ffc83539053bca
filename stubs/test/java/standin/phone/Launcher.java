/*
 * Stand-in for the phone and its user: runs the app under Robolectric (the app's host here) with the
 * stand-in server (standin.StandInServer) and sensor (standin.sensor.StandInSensor), launches the
 * launcher activity (or the activity named on the command line) and plays a steps file, one step a
 * line. Activities the app starts come to the front; a finished one returns its result to its
 * caller. Permissions the app asks for are granted. Steps (README, "Run the app"):
 *   tap <view id name | visible text>   longtap <...>   type <view id name> <text>   menu <item id name>
 *   up   back   pull   wait <seconds>   sensor <quantity> <value>   sensor add <address> <name>
 *   sensor away   sensor near   sensor model <number>   location <lat> <lon> <alt>   compass <degrees>
 *   picture <file>   station <id> <key> <interval seconds>   screen   shot <file.png>   server
 * Run: mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test \
 *        -Dexec.mainClass=standin.phone.Launcher -Dexec.args="steps.txt [ActivityClass]"
 */
package standin.phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import standin.StandInServer;
import standin.sensor.StandInSensor;

import static org.robolectric.Shadows.shadowOf;

@RunWith(Launcher.Runner.class)
@Config(qualifiers = "w411dp-h820dp")
public class Launcher {

    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("usage: Launcher STEPS_FILE [ActivityClass]");
            System.exit(2);
        }
        System.setOut(filtered(System.out));
        System.setErr(filtered(System.err));
        System.setProperty("launcher.steps", args[0]);
        System.setProperty("launcher.activity", args.length > 1 ? args[1] : "");
        if (System.getProperty("robolectric.graphicsMode") == null) System.setProperty("robolectric.graphicsMode", "NATIVE");
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The app's EGM96 grid import at its start runs for real here (tests skip it: app.background.ShadowGeoidOffsetsExtractTask).
        System.setProperty("windooble.test.egm96Import", "true");
        StandInServer server;
        try {
            server = StandInServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Result result = new JUnitCore().run(Launcher.class);
        server.stop();
        for (Failure f : result.getFailures()) System.out.println("launcher failed: " + f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's own debug lines and the app's resource-leak log warnings are left out of the transcript. */
    private static PrintStream filtered(final PrintStream out) {
        return new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();
            private boolean leakTrace;

            @Override
            public void write(int b) {
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                String s = line.toString(StandardCharsets.UTF_8);
                line.reset();
                boolean drop = s.startsWith("System.logW: A resource was acquired") || (leakTrace && (s.isEmpty()
                        || s.startsWith("\tat ") || s.startsWith("java.lang.Throwable: Explicit termination")));
                leakTrace = drop && !s.isEmpty();
                if (!drop && !s.startsWith("Intent = Intent {") && !s.startsWith("Invalid ID 0x")) out.println(s);
            }
        }, true);
    }

    /** Robolectric's runner, sharing the stand-in server (running before the app starts) with main(). */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage(StandInServer.class.getName()).build();
        }
    }

    /** An activity on the back stack, with whom to return its result to. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    private Object answeredPermissionRequest;
    private StandInServer server;
    private Application app;
    /** The spinner whose list is open (a tap on one of its entries picks it). */
    private Spinner openSpinner;
    /** The file the phone's gallery returns to the next image pick. */
    private String picture;
    private int toastsShown;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        StandInSensor.install();
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the phone's compass: an accelerometer and a magnetic field sensor
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // the user touches the screen; views animate as they draw (a view hears its animation end)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ShadowView.setUseRealViewAnimations(true);
        try {
            drain(30_000);
            String name = System.getProperty("launcher.activity", "");
            Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent().setClassName(app, activityClass(name));
            launch(intent, null, -1);
            settle(300);
            for (String line : Files.readAllLines(Paths.get(System.getProperty("launcher.steps")), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (stack.isEmpty()) {
                    System.out.println("(the app is closed; step not played: " + line + ")");
                    continue;
                }
                System.out.println("> " + line);
                play(line);
            }
        } catch (Throwable t) {
            System.out.println("the app crashed:");
            t.printStackTrace(System.out);
        }
    }

    private String activityClass(String name) {
        try {
            Class.forName(name);
            return name;
        } catch (ClassNotFoundException e) {
            return app.getPackageName() + (name.startsWith(".") ? "" : ".") + name;
        }
    }

    private void play(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        String[] a = arg.split("\\s+");
        switch (w[0]) {
            case "tap": click(arg, false); break;
            case "longtap": click(arg, true); break;
            case "type": {
                String[] t = arg.split("\\s+", 2);
                View v = find(t[0]);
                NumberPicker wheel = v == null ? null : wheelOf(v);
                if (wheel != null) {
                    turn(wheel, t.length > 1 ? t[1] : "");
                } else if (v instanceof TextView) {
                    v.requestFocus();
                    ((TextView) v).setText(t.length > 1 ? t[1] : "");
                } else {
                    System.out.println("no text field: " + t[0]);
                }
                break;
            }
            case "menu": menu(arg); break;
            case "up": shadowOf(top()).clickMenuItem(android.R.id.home); break;
            case "back": back(); break;
            case "pull": pull(); break;
            case "wait":
                settle((long) (Double.parseDouble(arg) * 1000));
                return;
            case "sensor": sensor(a, arg); break;
            case "location": location(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2])); break;
            case "compass": compass(Double.parseDouble(arg)); break;
            case "picture":
                picture = arg;
                return;
            case "station":
                server.registerStation(a[0], a[1], Integer.parseInt(a[2]));
                return;
            case "screen": screen(); return;
            case "shot": shot(arg); return;
            case "server": System.out.println(server.dump()); return;
            default: System.out.println("unknown step: " + line); return;
        }
        // the user's next step comes a moment later
        settle(300);
    }

    // ---- the phone: activities, results, permissions, time ----

    private Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    private void launch(Intent intent, Activity caller, int requestCode) throws Exception {
        ResolveInfo info = intent.getComponent() == null ? app.getPackageManager().resolveActivity(intent, 0) : null;
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null && app.getPackageName().equals(info.activityInfo.packageName) ? info.activityInfo.name : null;
        // Unlike a phone, no other app ever opens here. An image/ GET_CONTENT pick returns the
        // file named by the last picture step, and that file is used only once. Every other
        // outside intent gives its caller RESULT_CANCELED at once, with no result data.
        if (cls == null || (intent.getComponent() != null && !app.getPackageName().equals(intent.getComponent().getPackageName()))) {
            boolean pick = Intent.ACTION_GET_CONTENT.equals(intent.getAction()) && intent.getType() != null
                    && intent.getType().startsWith("image/") && picture != null;
            if (pick) {
                Uri uri = Uri.fromFile(new File(picture).getAbsoluteFile());
                picture = null;
                System.out.println("(the phone's gallery returns " + uri + ")");
                if (caller != null && requestCode >= 0) shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(uri));
                return;
            }
            System.out.println("(the app opens another app: " + intent + "; back to the app)");
            if (caller != null && requestCode >= 0) shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.controller.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
        // One task, as on a phone: only the first activity is its root (back then finishes the others).
        shadowOf(controller.get()).setIsTaskRoot(below == null);
        stack.add(new Screen(controller, caller, requestCode));
        controller.setup();
        if (below != null) below.controller.stop();
        System.out.println("(" + c.getSimpleName() + " comes to the front)");
    }

    /** Runs what is due, the activities started and finished meanwhile, and the permission requests. */
    private void drain(long backgroundMillis) throws Exception {
        for (int guard = 0; guard < 200; guard++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = !waitBackground(backgroundMillis);
            boolean changed = starts() | finishes() | permissions();
            if (!changed && !busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
            if (!changed && busy) return;
        }
    }

    /** Lets the given time pass on the phone's clock, in steps of 50 ms. */
    private void settle(long millis) throws Exception {
        drain(200);
        // Time advances only while an activity is on the stack, in 50 ms ticks, each followed by a
        // short drain and a frame. For example, wait 0.12 gives millis 120, which runs ticks at t
        // = 0, 50 and 100, so the clock moves 150 ms rather than 120.
        for (long t = 0; t < millis && !stack.isEmpty(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drain(20);
            frame();
        }
    }

    /** The display draws the changed windows (which runs their scrolling and sliding, e.g. the drawer's). */
    private void frame() {
        if (stack.isEmpty()) return;
        for (View root : windows()) {
            // Only windows marked dirty are drawn, and they are drawn into a throwaway Picture, so
            // a frame produces no pixels. Its effect is to move drawing-driven animation and
            // scrolling forward, unlike a real display, which redraws on every vsync.
            if (!root.isDirty()) continue;
            // the frame's time, which runs the views' animations (e.g. the pull-to-refresh spinner's)
            Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
            if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            Picture picture = new Picture();
            root.draw(picture.beginRecording(Math.max(1, root.getWidth()), Math.max(1, root.getHeight())));
            picture.endRecording();
        }
    }

    /** Waits (real time) until the app's background tasks are done; false if still busy. */
    private static boolean waitBackground(long millis) throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + millis;
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(2);
        }
        return true;
    }

    private boolean starts() throws Exception {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            // a permission request is answered by permissions()
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) continue;
            launch(started.intent, top(), started.requestCode);
            changed = true;
        }
        return changed;
    }

    private boolean finishes() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            Activity a = s.controller.get();
            if (!a.isFinishing() && !a.isDestroyed()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            changed = true;
            if (wasTop) s.controller.pause();
            Screen back = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
            if (back != null) back.controller.restart();
            if (s.caller != null && s.requestCode >= 0 && !s.caller.isDestroyed()) {
                ShadowActivity shadow = shadowOf(a);
                shadowOf(s.caller).callOnActivityResult(s.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (back != null) {
                back.controller.resume();
                System.out.println("(" + back.controller.get().getClass().getSimpleName() + " comes to the front)");
            }
            if (!a.isDestroyed()) s.controller.stop().destroy();
            if (stack.isEmpty()) System.out.println("(the app closed)");
        }
        return changed;
    }

    private boolean permissions() {
        if (stack.isEmpty()) return false;
        Activity a = top();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null || r == answeredPermissionRequest) return false;
        // Every request is granted in full, whereas a phone shows a dialog that the user may deny.
        // A request object is answered only once, because getLastRequestedPermission keeps
        // returning the same object until the app asks again.
        answeredPermissionRequest = r;
        shadowOf(app).grantPermissions(r.requestedPermissions);
        int[] results = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        System.out.println("(granted: " + String.join(", ", r.requestedPermissions) + ")");
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        return true;
    }

    private void location(double lat, double lon, double alt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        // Each step sends exactly one GPS fix, with a fixed 5 m accuracy and the host's wall-clock
        // time; a phone would keep sending fixes from its own providers.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    /** The stand-in sensor: a reading, another sensor in range, out of range and back, its model. */
    private void sensor(String[] a, String arg) {
        switch (a[0]) {
            case "add": StandInSensor.addSensor(a[1], arg.split("\\s+", 3)[2], true); break;
            case "away": StandInSensor.setInRange(false); break;
            case "near": StandInSensor.setInRange(true); break;
            case "model": StandInSensor.setModel("Galmevel BL" + a[1]); break;
            default: StandInSensor.setReading(a[0], Double.parseDouble(a[1]));
        }
    }

    /**
     * The phone held upright, its back facing that heading (degrees clockwise from north): gravity
     * along its y axis, the earth's field pointing north and down. Sent until the app's filter settles.
     */
    private void compass(double degrees) {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        double h = Math.toRadians(degrees);
        float[] field = {(float) (-40 * Math.sin(h)), -30f, (float) (-40 * Math.cos(h))};
        // Forty identical accelerometer and magnetic pairs go out back to back, with no clock time
        // between them, instead of a continuous sensor stream. For heading 90, h is π/2, so the
        // field is (-40, -30, about 0).
        for (int i = 0; i < 40; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0f, 9.81f, 0f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(field).build());
        }
    }

    // ---- the screen: windows and views ----

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The foreground windows, topmost last: the activity and its open dialogs. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        Activity a = top();
        roots.add(a.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Activity owner = activityOf(d.getContext());
            if (d.isShowing() && (owner == null || owner == a)) roots.add(d.getWindow().getDecorView());
        }
        return roots;
    }

    private static void collect(View v, List<View> out) {
        // Robolectric lays a WebView out at 0x0
        if (!v.isShown() || (!(v instanceof WebView) && v.isLaidOut() && (v.getWidth() == 0 || v.getHeight() == 0))) return;
        // a view scrolled or paged out of its window (e.g. a pager's next page) is not on screen
        if (!(v instanceof WebView) && v.isLaidOut() && v.getParent() instanceof View && !v.getGlobalVisibleRect(new Rect())) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(View v) {
        if (v instanceof WebView) {
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            return url == null ? null : "page " + url;
        }
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
        if ((t == null || t.length() == 0) && v instanceof TextView && ((TextView) v).getHint() != null) {
            t = "(" + ((TextView) v).getHint() + ")";
        }
        if (t == null || t.length() == 0) t = v.getContentDescription();
        if ((t == null || t.length() == 0) && v instanceof LineChart) t = marker((LineChart) v);
        return t == null || t.length() == 0 ? null : t.toString();
    }

    /** The marker the chart (stand-in) draws over its tapped entry: the texts it shows. */
    private static String marker(LineChart chart) {
        View marker = ReflectionHelpers.getField(chart, "markerView");
        if (marker == null || ReflectionHelpers.getField(chart, "highlighted") == null) return null;
        StringBuilder b = new StringBuilder("marker");
        texts(marker, b);
        return b.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(' ').append(((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static boolean matches(View v, String target, boolean ignoreCase) {
        String t = text(v);
        return target.equals(idName(v)) || (ignoreCase ? target.equalsIgnoreCase(t) : target.equals(t));
    }

    /** The view with that id name or visible text, topmost window first; a list entry off screen is scrolled to first. */
    private View find(String target) throws Exception {
        View v = visible(target);
        if (v == null && scrollTo(target)) {
            settle(300);
            v = visible(target);
        }
        if (v == null) System.out.println("not found: " + target);
        return v;
    }

    private View visible(String target) {
        List<View> roots = windows();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = roots.size() - 1; i >= 0; i--) {
                List<View> views = new ArrayList<>();
                collect(roots.get(i), views);
                for (View v : views) {
                    if (matches(v, target, pass == 1)) return v;
                }
            }
        }
        return null;
    }

    /** Whether an entry's view (not on screen) shows that id name or text. */
    private static boolean shows(View v, String target) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (matches(v, target, true)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), target)) return true;
            }
        }
        return false;
    }

    /** Scrolls the scrolling list holding an entry with that id name or text to it, as the user does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean scrollTo(String target) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> views = new ArrayList<>();
            collect(roots.get(i), views);
            for (View v : views) {
                if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
                    RecyclerView list = (RecyclerView) v;
                    RecyclerView.Adapter adapter = list.getAdapter();
                    for (int p = 0; p < adapter.getItemCount(); p++) {
                        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(p));
                        adapter.bindViewHolder(holder, p);
                        if (shows(holder.itemView, target)) {
                            list.scrollToPosition(p);
                            return true;
                        }
                    }
                } else if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
                    AbsListView list = (AbsListView) v;
                    Adapter adapter = list.getAdapter();
                    for (int p = 0; p < adapter.getCount(); p++) {
                        if (shows(adapter.getView(p, null, list), target)) {
                            list.setSelection(p);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** The first text a view (not on screen) shows. */
    private static String firstText(View v) {
        String t = text(v);
        for (int k = 0; t == null && v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            t = firstText(((ViewGroup) v).getChildAt(k));
        }
        return t;
    }

    /** The text of each entry of a spinner's list. */
    private static List<String> entries(Spinner spinner) {
        List<String> list = new ArrayList<>();
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            list.add(firstText(spinner.getAdapter().getDropDownView(i, null, spinner)));
        }
        return list;
    }

    private void click(String target, boolean longClick) throws Exception {
        if (openSpinner != null) {
            // the open list takes the tap; a tap elsewhere closes it
            Spinner spinner = openSpinner;
            openSpinner = null;
            List<String> entries = entries(spinner);
            for (int i = 0; i < entries.size(); i++) {
                if (target.equalsIgnoreCase(entries.get(i))) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }
        View v = find(target);
        for (View c = v; c != null; ) {
            ViewParent p = c.getParent();
            if (c instanceof Spinner && !longClick) {
                openSpinner = (Spinner) c;
                return;
            }
            // A row with its own click listener takes the tap itself, as on a phone.
            if (!longClick && c.hasOnClickListeners()) {
                c.performClick();
                return;
            }
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int position = list.getPositionForView(c);
                long id = list.getItemIdAtPosition(position);
                if (!longClick) {
                    list.performItemClick(c, position, id);
                } else if (list.getOnItemLongClickListener() == null
                        || !list.getOnItemLongClickListener().onItemLongClick(list, c, position, id)) {
                    list.showContextMenuForChild(c);
                }
                return;
            }
            if (longClick ? c.isLongClickable() : c.isClickable()) {
                if (longClick) c.performLongClick(); else c.performClick();
                return;
            }
            c = p instanceof View ? (View) p : null;
        }
        // A view with no click handling on it or on any parent gets a synthetic down/up touch at
        // its centre. If it does not take the down event, performClick is called on it directly,
        // which a real touch would not do.
        if (v != null && !longClick && touch(v, v.getWidth() / 2f, v.getHeight() / 2f, 0)) return;
        if (v != null) {
            if (longClick) v.performLongClick(); else v.performClick();
        }
    }

    /** A touch on the view: down at (x, y), moving dy in steps, up; false if the view does not take touches. */
    private boolean touch(View v, float x, float y, float dy) {
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        boolean taken = v.dispatchTouchEvent(e);
        e.recycle();
        if (!taken) return false;
        for (int i = 1; i <= 10 && dy != 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        return true;
    }

    /** The user's pull-down on the refreshable list on screen. */
    private void pull() throws Exception {
        List<View> views = new ArrayList<>();
        collect(windows().get(windows().size() - 1), views);
        for (View v : views) {
            if (v instanceof SwipeRefreshLayout) {
                touch(v, v.getWidth() / 2f, 10, 300 * v.getResources().getDisplayMetrics().density);
                return;
            }
        }
        System.out.println("nothing to pull on this screen");
    }

    private static NumberPicker wheelOf(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c instanceof NumberPicker) return (NumberPicker) c;
        }
        return null;
    }

    /** Turns the wheel to the entry showing that text, as the user does. */
    private static void turn(NumberPicker wheel, String text) {
        String[] shown = wheel.getDisplayedValues();
        for (int value = wheel.getMinValue(); value <= wheel.getMaxValue(); value++) {
            String entry = shown != null ? shown[value - wheel.getMinValue()] : Integer.toString(value);
            if (!text.equals(entry)) continue;
            int old = wheel.getValue();
            wheel.setValue(value);
            NumberPicker.OnValueChangeListener listener = shadowOf(wheel).getOnValueChangeListener();
            if (listener != null && old != value) listener.onValueChange(wheel, old, value);
            return;
        }
        System.out.println("no such entry on the wheel: " + text);
    }

    private void back() {
        // An open spinner list is only a field here, not a popup window, so back just forgets it
        // and sends no key event to anything.
        if (openSpinner != null) {
            openSpinner = null;
            return;
        }
        List<View> roots = windows();
        View topWindow = roots.get(roots.size() - 1);
        KeyEvent down = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        KeyEvent up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP);
        if (roots.size() > 1) {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.getWindow().getDecorView() == topWindow) {
                    d.dispatchKeyEvent(down);
                    d.dispatchKeyEvent(up);
                    return;
                }
            }
        }
        Activity a = top();
        if (!a.dispatchKeyEvent(down) | !a.dispatchKeyEvent(up)) a.onBackPressed();
    }

    private MenuBuilder optionsMenu(Activity a) {
        MenuBuilder menu = new MenuBuilder(a);
        // The options menu is rebuilt from the activity's panel callbacks on each call rather than
        // read from the action bar shown on screen, and it has no presenter. Items are therefore
        // checked and run against this fresh copy.
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static MenuItem findItem(Menu menu, String target, Activity a) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String name = null;
            try {
                name = a.getResources().getResourceEntryName(item.getItemId());
            } catch (RuntimeException ignored) {
                // an item without a resource id
            }
            if (target.equals(name) || (item.getTitle() != null && target.equalsIgnoreCase(item.getTitle().toString()))) {
                return item;
            }
            MenuItem sub = item.hasSubMenu() ? findItem(item.getSubMenu(), target, a) : null;
            if (sub != null) return sub;
        }
        return null;
    }

    private void menu(String target) {
        final Activity a = top();
        MenuBuilder menu = optionsMenu(a);
        MenuItem item = findItem(menu, target, a);
        if (item == null || !item.isVisible()) {
            System.out.println("no menu item: " + target);
            return;
        }
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder m, MenuItem i) {
                return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, i);
            }

            @Override
            public void onMenuModeChange(MenuBuilder m) {
            }
        });
        menu.performItemAction(item, 0);
    }

    private void screen() {
        Activity a = top();
        CharSequence title = a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null
                ? ((AppCompatActivity) a).getSupportActionBar().getTitle() : a.getTitle();
        System.out.println("activity: " + a.getClass().getSimpleName() + "  title: " + title);
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) System.out.println("dialog:");
            List<View> views = new ArrayList<>();
            collect(roots.get(i), views);
            for (View v : views) {
                String name = idName(v), t = text(v);
                // layout containers are left out
                if (t == null && (name == null || (v instanceof ViewGroup && !v.isClickable()))) continue;
                String check = v instanceof Checkable ? (((Checkable) v).isChecked() ? " [x]" : " [ ]") : "";
                System.out.println("  " + (name != null ? name : "-") + (t != null ? ": " + t.replace('\n', ' ') : "") + check);
            }
        }
        if (openSpinner != null) {
            System.out.println("list:");
            for (String entry : entries(openSpinner)) System.out.println("  " + entry);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            Toast toast = toasts.get(toastsShown);
            String t = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            if (t == null && toast.getView() != null) t = firstText(toast.getView());
            System.out.println("toast: " + t);
        }
        Menu menu = optionsMenu(a);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            String name;
            try {
                name = a.getResources().getResourceEntryName(item.getItemId());
            } catch (RuntimeException e) {
                name = "-";
            }
            items.append(' ').append(name).append('(').append(item.getTitle()).append(')');
        }
        if (items.length() > 0) System.out.println("menu:" + items);
    }

    private void shot(String file) throws Exception {
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("shot needs Robolectric's native graphics (robolectric.graphicsMode=NATIVE)");
            return;
        }
        List<View> roots = windows();
        View root = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (int i = 1; i < roots.size(); i++) {
            View d = roots.get(i);
            // Unlike the real screen, each dialog is drawn centred over the picture with another
            // 0x99 black dim layer beneath it. Its own window position and gravity are ignored, so
            // two dialogs darken the activity twice.
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
    }
}
