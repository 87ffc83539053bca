package ch.galmevel.windooble.android;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import androidx.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.background.GeoidOffsetsExtractTask;
import app.database.WindoobleDatabase;
import app.database.Egm96Database;
import app.database.Egm96Store;
import app.util2.AndroidUtils;

import ch.galmevel.windooble.android.measuring.LocationService;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SensorService;

import installation.InstallationInfo;
import data.DataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The main application object. A single instance is supposed to exist per VM. Basically, the application controls
 * global resources like preferences and database, holds state (like the selected device address), handles the lifecycle
 * of long-running services and provides access to their components.
 */
public class Application extends android.app.Application implements AndroidUtils.AppBroadcastReceiver,
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Interface to be implemented by all those clients which want to be notified about instantiation.
	 */
	public interface ServiceReadyListener {
		void onMeasurementServiceReady(MeasurementService service);
	}
	
	/**
	 * Ends with a dot so a simple name can be appended directly.
	 */
	public static final String PACKAGE_PREFIX = Application.class.getPackage().getName() + ".";
	
	private static final String TAG = PACKAGE_PREFIX + Application.class.getSimpleName();
	
	/**
	 * Channel id shared by the sensor, location and measurement service notifications.
	 */
	public static final String BACKGROUND_SERVICES_CHANNEL = Application.class.getPackage().getName() + ".backgroundServices";


	/**
	 * Receives the broadcast that the measurement service is ready.
	 */
	private final BroadcastReceiver readyReceiver = AndroidUtils.broadcastReceiver(Application.this);

	private MeasurementService measurementService;

	/**
	 * Becomes true only once the geoid offsets exist, either immediately or when background
	 * extraction finishes.
	 */
	private boolean servicesReady;

	/**
	 * Created in onCreate and guarded by this.
	 */
	private List<ServiceReadyListener> pendingListeners;

	private InstallationInfo installationInfo;

	/**
	 * Creates the notification channel (required since API 26) for sensor / location services.
	 */
	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.service_channel_title);
			String description = getString(R.string.service_channel_text);
			NotificationChannel channel = new NotificationChannel(BACKGROUND_SERVICES_CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(description);
			// The channel is built with default importance and lowered before registration.
			// Android keeps a channel's importance once created, so changing it here only takes
			// effect on a fresh install.
			channel.setImportance(NotificationManager.IMPORTANCE_LOW);
			// Register the channel with the system
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	/**
	 * Determines current environment for the given {@link Activity}.
	 * @param activity activity to get environment from. May be {@code null}.
	 * @return environment or {@code null} if {@code activity} is {@code null}.
	 */
	public static DataStore fromActivity(Activity activity) {
		// Assumes the activity's application object is this class. Otherwise the cast throws.
		return activity == null ? null : ((Application)activity.getApplication()).getEnvironment();
	}
	
	/**
	 * Determines current environment for the given {@link Fragment}.
	 * @param fragment fragment to get environment from. May be {@code null}.
	 * @return environment or {@code null} if {@code fragment} is {@code null}.
	 */
	public static DataStore fromFragment(Fragment fragment) {
		return fragment == null ? null : fromActivity(fragment.getActivity());
	}
	
	/**
	 * Makes sure the EGM96 geoid offsets are available, extracting them in the background if needed,
	 * and marks the application ready afterwards.
	 */
	private void initialize() {
		// Closed in finally whether or not extraction is started.
		Egm96Store store = null;
		try {
			store = new Egm96Store(this);
			if (store.hasOffsets()) {
				servicesReady = true;
			} else {
				// servicesReady stays false until onPostExecute runs on the main thread.
				new GeoidOffsetsExtractTask(this) {
					protected void onExtractionDone(String result) {
						super.onPostExecute(result);
						servicesReady = true;
					}

					@Override
					protected void onPostExecute(String result) {
						onExtractionDone(result);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} finally {
			if (store != null) {
				store.close();
			}
		}
	}

	/**
	 * @return {@code true} if we're the free / gratis lite version of the application. 
	 */
	public static boolean isLiteVersion() {
		return false;
	}

	/**
	 * Notifies an active sensor about the new test mode.
	 * @param testMode {@code true} if we're in test mode.
	 */
	private void applyTestMode(boolean testMode) {
		// measurementService is set and cleared from the service connection callbacks, so it is
		// read under the same lock.
		synchronized (this) {
			if (measurementService != null && measurementService.isSensorReady()) {
				Log.d(TAG, "Forwarding test mode change (to " + testMode + ") to connected sensor");
				measurementService.getSensorService().sendTestMode(testMode);
			}
		}
	}

	/**
	 * Invokes the given listener when the backend of this instance is ready.
	 * @param listener listener to invoke.
	 */
	public void addServiceReadyListener(final ServiceReadyListener listener) {
		synchronized (this) {
			// A ready service gets the listener called synchronously under the lock. Otherwise the
			// listener waits for the READY broadcast or the connection.
			if (measurementService != null && measurementService.isReady()) {
				listener.onMeasurementServiceReady(measurementService);
			} else {
				pendingListeners.add(listener);
			}
		}
	}

	/**
	 * Applies a possible change in the test mode in setting to an active sensor.
	 */
	public void refreshTestMode() {
		applyTestMode(isTestMode());
	}

	/**
	 * @return the installation record (if not yet created returns {@code null}).
	 */
	public InstallationInfo getInstallationInfo() {
		return installationInfo;
	}

	/**
	 * @return the installation id. May be {@code null}.
	 */
	public String getInstallationId() {
		return installationInfo != null ? installationInfo.getId() : null;
	}
	
	public MeasurementService getMeasurementService() {
		return measurementService;
	}
	
	public DataStore getEnvironment() {
		synchronized (this) {
			if (measurementService != null && measurementService.isReady()) {
				return measurementService.getSensorService();
			}
		}
		// Fallback used while the service is not ready. A new object is returned each call.
		return new DataStore() {
			@Override
			public Context getContext() {
				return getApplicationContext();
			}
			
			@Override
			public boolean isTestMode() {
				return Application.this.isTestMode();
			}
		};
	}

	/**
	 * Creates the notification channel and starts the sensor, location and measurement services (as foreground
	 * services on API 26+) unless the measurement service is already connected.
	 * 
	 * @see #createNotificationChannel()
	 */
	public void startSensorServices() {
		createNotificationChannel();
		// Skipped once bound. Services started with startForegroundService must call
		// startForeground soon after, or Android stops them.
		if (measurementService == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(new Intent(this, SensorService.class));
				startForegroundService(new Intent(this, LocationService.class));
				startForegroundService(new Intent(this, MeasurementService.class));
			} else {
				startService(new Intent(this, SensorService.class));
				startService(new Intent(this, LocationService.class));
				startService(new Intent(this, MeasurementService.class));
			}
		}
	}

	public boolean isReady() {
		return servicesReady;
	}

	public boolean isTestMode() {
		final SharedPreferences prefs = AndroidUtils.getPreferences(getApplicationContext());
		return prefs.getBoolean(getString(R.string.pref_test_mode), false);
	}

	@Override
	public void onBroadcast(final Intent intent) {
		final String action = intent.getAction();
		// Must match the action registered for readyReceiver in onCreate.
		if (action.equals("local.MeasurementService.READY")) {
			dispatchPendingListeners();
		}
	}

	public void removeServiceReadyListener(final ServiceReadyListener listener) {
		synchronized (this) {
			if (pendingListeners != null) {
				pendingListeners.remove(listener);
			}
		}
	}

	public void setTestMode(boolean enabled) {
		final SharedPreferences.Editor prefs = AndroidUtils.editPreferences(getApplicationContext());
		// commit writes synchronously. The change listener then forwards the new value to a
		// connected sensor.
		prefs.putBoolean(getString(R.string.pref_test_mode), enabled).commit();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		net.danlew.android.joda.JodaTimeAndroid.init(this);
		// The order matters. pendingListeners must exist before bindService, whose connection
		// callback dispatches to it.
		installationInfo = new InstallationInfo();
		installationInfo.initialize(this);
		// Create database instance and start sensor services
		
		WindoobleDatabase.getInstance(this).getReadableDatabase();
		Egm96Database.getInstance(this).getReadableDatabase();
		// false writes defaults only the first time, never over the user's values.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		startSensorServices();
		AndroidUtils.register(this, readyReceiver, "local.MeasurementService.READY");
		AndroidUtils.getPreferences(this).registerOnSharedPreferenceChangeListener(this);
		pendingListeners = new ArrayList<ServiceReadyListener>();
		// Without BIND_AUTO_CREATE the binding does not create the service. It connects once
		// startSensorServices has started it.
		bindService(new Intent(this, MeasurementService.class), serviceConnection,
				BIND_IMPORTANT);
		initialize();
	}
	
	/**
	 * Stores a reference to the {@link MeasurementService} and dispatches all pending listeners once it is connected.
	 * @see #dispatchPendingListeners()
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Remember the connected service instance
			synchronized (Application.this) {
				measurementService = ((MeasurementService.MeasurementBinder) service).getService();
				Log.d(TAG, "Measurement service started");
			}
			
			// The service may connect before it is ready. In that case the READY broadcast
			// dispatches later.
			dispatchPendingListeners();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (Application.this) {
				// Listeners already dispatched are not told about the disconnect.
				measurementService = null;
			}
		}
	};
	
	/**
	 * Calls the {@link ServiceReadyListener#onMeasurementServiceReady(MeasurementService)} of all pending listeners
	 * (if any).
	 */
	private void dispatchPendingListeners() {
		synchronized (Application.this) {
			if (measurementService != null && measurementService.isReady()) {
				// Listeners run under the lock while the list is iterated. A callback must not add
				// or remove listeners, or the iteration fails.
				for (final ServiceReadyListener l : pendingListeners) {
					l.onMeasurementServiceReady(measurementService);
				}
				pendingListeners.clear();
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (getString(R.string.pref_test_mode).equals(key)) {
			// A missing key counts as test mode off.
			applyTestMode(sharedPreferences.getBoolean(key, false));
		}
	}
}
