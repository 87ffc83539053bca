package ch.galmevel.windooble.android.ui.measurements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicType;
import ch.galmevel.windooble.android.db.DatabaseManager;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementActivitiesManager;
import ch.galmevel.windooble.android.measuring.MeasurementActivity;
import ch.galmevel.windooble.android.tasks.FetchMeasurementsTask;
import app.util2.AndroidUtils;
import app.util2.LocationUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows the map with measurements
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {
	
	private static final String TAG = MapFragment.class.getSimpleName();
	
	private static final String PREF_MAP_DISPLAYED_MEASUREMENT_TYPE = "prefMapDisplayedMeasurementType";
    private static final String PREF_MAP_SELECTED_MEASUREMENT_ACTIVITY = "prefMapSelectedMeasurementActivity";

	/**
	 * The measurement types that can be displayed
	 */
	private static List<BluetoothCharacteristicType> measurementTypeChoices = new ArrayList<BluetoothCharacteristicType>(5);
	static {
		// The order of this list is the order of the dialog's items and of
		// measurementTypeTranslatedChoices.
		measurementTypeChoices.add(BluetoothCharacteristicType.TRUE_WIND_SPEED);
		measurementTypeChoices.add(BluetoothCharacteristicType.TEMPERATURE);
		measurementTypeChoices.add(BluetoothCharacteristicType.HUMIDITY);
		measurementTypeChoices.add(BluetoothCharacteristicType.PRESSURE);
		measurementTypeChoices.add(BluetoothCharacteristicType.UV_INDEX);
	}
	private static CharSequence[] measurementTypeTranslatedChoices = new CharSequence[5];

	private static final int SHOW_FETCHING_PROGRESS_DELAY = 2000;

	private static final int REQUEST_MEASUREMENT_ACTIVITY = 7;

	private static View currentView;

	private Handler handler;

	private DatabaseManager databaseManager;
	private MapManager mapManager;
	private MeasurementActivitiesManager measurementActivitiesManager;

	private GoogleMap map;

	private BluetoothCharacteristicType displayedMeasurementType;

    private MeasurementActivity selectedMeasurementActivity;

	private MenuItem measurementTypeMenuItem;
    private MenuItem measurementActivityMenuItem;

	private List<Measurement> measurements;

	private ClusterManager<MeasurementMapClusterItem> clusterManager;

	private CameraPosition currentCameraPosition;
	
	private boolean firstTime;

	// Location stuff
	private LocationManager locationManager;

	// Runnable related to showing the fetching progress.
	// Null if no runnable has been scheduled
	private Runnable showFetchingProgressRunnable;

	private AlertDialog fetchingProgressDialog;

	// Only true when measurement type dialog is opened
	private boolean measurementTypeDialogOpen;

	// Indicates if the measurements are being fetched
	private boolean fetchingMeasurements;

	// The task that fetches the measurements
	private FetchMeasurementsTask fetchingMeasurementsTask;

	// Indicates if the first measurements have finished being fetched
	private boolean firstMeasurementsFetched;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();

		databaseManager = new DatabaseManager(getActivity());
		mapManager = new MapManager(getActivity(), databaseManager);
        measurementActivitiesManager = new MeasurementActivitiesManager(getActivity());

		// The map is set again once it is ready, through OnMapReadyCallback
		if (map != null) {
			map.clear();
		}
		map = null;
		measurements = new ArrayList<Measurement>();
		firstTime = true;

		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		displayedMeasurementType = getPreferredMeasurementType();

        // Must stay after measurementActivitiesManager is created above, because reading the
        // preference unserializes through it.
        selectedMeasurementActivity = getSelectedMeasurementActivity();

		initializeTranslatedChoices();

		// The instance survives configuration changes, so onCreate and its fetch state run once
		// while views and the map are recreated.
		setRetainInstance(true);
    	setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;

		if (currentView != null) {
			ViewGroup parent = (ViewGroup) currentView.getParent();
			if (parent != null) {
				parent.removeView(currentView);
			}
		}

		// currentView is static, so a view inflated by an earlier instance survives here. If
		// inflation throws, that earlier view is returned; it was detached from its old parent
		// above so it can be added again. With no earlier view, null is returned.
		try {
			view = inflater.inflate(R.layout.fragment_map, container, false);
	 		currentView = view;
		}
		catch (InflateException e) {
			view = currentView;
		}

		// getMapAsync calls onMapReady later, which is where map and clusterManager get set.
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

		return view;
	}

	@Override
	public void onMapReady(GoogleMap newMap) {
		map = newMap;

		// Clearing the map
		map.clear();

		// If we already have a last camera position, we move the map to it
		if (currentCameraPosition != null) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(currentCameraPosition);
			map.moveCamera(cameraUpdate);
		}
		// If not, we animate the map to the last known user position
		else {
			// A GPS fix is tried first, then a network fix. With neither, the camera is left where
			// it is. Zoom 8 is used only for this first placement.
			Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastLocation == null) {
				lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (lastLocation != null) {
				LatLng lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 8f));
			}
		}

		// Initializing the clustering
		clusterManager = mapManager.setUpClusterManager(map, new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				// Will be used to place the map to the right position
				// when creating new markers / re-creating them
				MapFragment.this.currentCameraPosition = position;
			}
		});
		MapClusterRenderer renderer = new MapClusterRenderer(getActivity(), map, clusterManager);
		clusterManager.setRenderer(renderer);

		// The two following enable the display of my location, when location is permitted
		map.setMyLocationEnabled(LocationUtils.hasLocationPermissions(getActivity()));
		map.getUiSettings().setMyLocationButtonEnabled(true);

		// Markers are built both here and after a fetch, because either the map or the
		// measurements may be ready first. recreateMarkers does nothing until the map is set.
		recreateMarkers();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.map, menu);
		this.measurementTypeMenuItem = menu.findItem(R.id.action_set_measurement_type);
        this.measurementActivityMenuItem = menu.findItem(R.id.action_set_measurement_activity);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		autoShowFetchingProgress();
		updateDisplayedMeasurementTypeMenuItem();
        updateSelectedMeasurementActivityMenuItem();
	}

    @Override
    public void onStart() {
        super.onStart();

		// firstTime is cleared only after fetchMeasurements, because showFetchingProgress reads it
		// to choose the delayed first-fetch path. Later starts keep the already fetched
		// measurements.
		if (firstTime) {
			fetchMeasurements();
			firstTime = false;
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (REQUEST_MEASUREMENT_ACTIVITY == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
                // getParcelableExtra gives null when the extra is absent, and a null selection
                // clears the activity filter.
                MeasurementActivity measurementActivity = data.getParcelableExtra(MeasurementCategoryActivity.EXTRA_MEASUREMENT_ACTIVITY);
                setSelectedMeasurementActivity(measurementActivity);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		autoShowFetchingProgress();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_set_measurement_type: {
				showMeasurementTypeDialog();

				return true;
			}
            case R.id.action_set_measurement_activity: {
                selectMeasurementActivity();

                return true;
            }
		}

		return super.onOptionsItemSelected(item);
	}
 
	@Override
	public void onPause() {
		super.onPause();
		// The dialog is hidden while paused; onResume shows it again if a fetch is still running.
		showFetchingProgress(false);
	}
 
	@Override
	public void onStop() {
		super.onStop();

        databaseManager.close();
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

	    if (fragment != null) {
	    	getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
	    }
	}
	
	/**
	 * Shows or hides the fetching progress depending on the value of {@code fetchingMeasurements}
	 */
	private void autoShowFetchingProgress() {
		showFetchingProgress(fetchingMeasurements);
	}

	/**
	 * Shows or hides the fetching progress
	 */
	private void showFetchingProgress(boolean show) {
		// We do not show the fetching progress dialog while the user is selecting an item
		show = show && !measurementTypeDialogOpen;

		// On the first fetch the dialog is held back by SHOW_FETCHING_PROGRESS_DELAY (2000 ms).
		// When the runnable fires it clears itself and retries; firstTime is false by then, so a
		// fetch still running after 2 s gets the dialog.
		if (show && !firstMeasurementsFetched && firstTime) {
			// On the first fetch, we plan a progress display in a certain delay
			showFetchingProgressRunnable = new Runnable() {
				@Override
				public void run() {
					showFetchingProgressRunnable = null;
					autoShowFetchingProgress();
				}
			};
			handler.postDelayed(showFetchingProgressRunnable, SHOW_FETCHING_PROGRESS_DELAY);
			return;
		}

		// If we want to show the dialog and there is a runnable scheduled, we do nothing
		if (show && showFetchingProgressRunnable != null) {
			return;
		}

		// If we don't want to show the dialog, we remove the scheduled runnable and the dialog
		if (!show && fetchingProgressDialog != null) {
			if (showFetchingProgressRunnable != null) {
				// If we don't have a scheduled runnable, we can't remove it
				handler.removeCallbacks(showFetchingProgressRunnable);
			}

			fetchingProgressDialog.dismiss();
			fetchingProgressDialog = null;
		}

		if (show) {
			// If the dialog was not created yet, we create it, depending on whether this is the first time
			// the measurements are fetched or not
			if (fetchingProgressDialog == null) {
				// After the first fetch has completed, later fetches are filters and use the
				// filtering texts instead of the first-time ones.
				int title = firstMeasurementsFetched ? R.string.map_filtering_progress_dialog_title : R.string.map_first_time_progress_dialog_title;
				int message = firstMeasurementsFetched ? R.string.map_filtering_progress_dialog_message : R.string.map_first_time_progress_dialog_message;
				fetchingProgressDialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).create();
			}

			// We finally show the dialog
			fetchingProgressDialog.show();
		}
	}
	
	/**
	 * Marks if we are fetching the measurements or not
	 */
	private void setFetchingMeasurements(boolean fetchingMeasurements) {
		this.fetchingMeasurements = fetchingMeasurements;

		autoShowFetchingProgress();
	}

	/**
	 * Fetches the measurements for the preferred measurement type and the selected activity
	 */
	private void fetchMeasurements() {
		// We're starting to fetch the measurements
		setFetchingMeasurements(true);

		// Cancelling any existing task
		if (fetchingMeasurementsTask != null) {
			fetchingMeasurementsTask.cancel(true);
			// Clearing the field before the new task is created is what makes the old task's
			// callbacks fail the identity check.
			fetchingMeasurementsTask = null;
		}

		FetchMeasurementsTask.Options options = new FetchMeasurementsTask.Options();

		BluetoothCharacteristicType type = displayedMeasurementType;
		if (type != null) {
            switch (type) {
                case TRUE_WIND_SPEED:
					options.setHas("wind");
                    break;
                case TEMPERATURE:
					options.setHas("temperature");
                    break;
                case HUMIDITY:
					options.setHas("humidity");
                    break;
                case PRESSURE:
					options.setHas("pressure");
                    break;
                case UV_INDEX:
					options.setHas("uvIndex");
                    break;
                default:
                    break;
            }
		}

        if (selectedMeasurementActivity != null) {
			// The activity filter is the category id and the activity id joined by a pipe, e.g.
			// category 3 and activity 12 give "3|12".
			options.setActivity(selectedMeasurementActivity.getCategory().getId() + "|" + selectedMeasurementActivity.getId());
		}

		Log.d(TAG, "Fetching map measurements with options has = " + options.getHas() + " and activity = " + options.getActivity());

		fetchingMeasurementsTask = new FetchMeasurementsTask(getActivity(), options) {
			@Override
			protected void onPostExecute(List<Measurement> result) {
				super.onPostExecute(result);

				// Only the most recent task may update the fragment: a task cancelled or replaced
				// in fetchMeasurements no longer matches the field, so its result and cancel
				// callbacks are ignored.
				if (fetchingMeasurementsTask == this) {
					// We signal the measurements have been fetched
					setFetchingMeasurements(false);
					firstMeasurementsFetched = true;

					if (result == null) {
						// If the task returned null, we show a Toast indicating our data
						// cannot be fetched, unless the fragment is detached and has no context
						if (isAdded()) {
							Toast.makeText(MapFragment.this.getActivity(), MapFragment.this.getString(R.string.map_could_not_fetch_measurements),
								Toast.LENGTH_LONG).show();
						}
					} else {
						addMeasurements(result);
					}
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();

				if (fetchingMeasurementsTask == this) {
					// We signal the fetching task is not running anymore
					setFetchingMeasurements(false);
					firstMeasurementsFetched = true;
				}
			}
		};
		fetchingMeasurementsTask.execute();
	}
	
	/**
	 * Shows the measurement type dialog
	 */
	private void showMeasurementTypeDialog() {
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.map_measurement_type_dialog_title);
		
		// Gives -1, so no item is checked, when the stored type is a valid constant outside
		// measurementTypeChoices.
		int checkedIndex = measurementTypeChoices.indexOf(displayedMeasurementType);
		builder.setSingleChoiceItems(measurementTypeTranslatedChoices, checkedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes measurementTypeChoices, so measurementTypeTranslatedChoices must
				// keep the same order.
				BluetoothCharacteristicType newType = measurementTypeChoices.get(which);
				// A click applies the type at once; Cancel restores the stored preference, and
				// only OK persists it.
				setDisplayedMeasurementType(newType);
			}
		});
		
		builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// We reset the displayed measurement type to the preferred one
				setDisplayedMeasurementType(getPreferredMeasurementType());
			}
		});
		
		builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// We persist the preferred measurement type
				setPreferredMeasurementType(displayedMeasurementType);
			}
		});

		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// We signal the dialog hasn't been shown anymore
				measurementTypeDialogOpen = false;
				autoShowFetchingProgress();
			}
		});
		
		builder.show();
		// We signal the dialog is being shown
		measurementTypeDialogOpen = true;
		autoShowFetchingProgress();
	}

	private void setDisplayedMeasurementType(BluetoothCharacteristicType displayedType) {
		// We recreate the markers only if the displayed type has changed
		boolean mustRecreateMarkers = !this.displayedMeasurementType.equals(displayedType);

		this.displayedMeasurementType = displayedType;

		if (mustRecreateMarkers) {
			// We update the displayed measurement type menu item's icon
			updateDisplayedMeasurementTypeMenuItem();

			// If the displayed measurement type has changed, we fetch the new measurements
			fetchMeasurements();
		}
	}
	
	/**
	 * Updates the displayed measurement type menu item's icon
	 */
	private void updateDisplayedMeasurementTypeMenuItem() {
		FragmentActivity activity = getActivity();
		// Before onCreateOptionsMenu has run there is no item; onPrepareOptionsMenu sets the icon
		// later.
		if (activity == null || measurementTypeMenuItem == null || displayedMeasurementType == null) {
			return;
		}
		
		int iconResId = mapManager.getIconRes(displayedMeasurementType);
		measurementTypeMenuItem.setIcon(AndroidUtils.getDrawable(activity, iconResId));
	}
	
	/**
	 * Reads displayedMeasurementType while each marker is rendered, so markers follow the type in
	 * effect at that moment.
	 */
	private class MapClusterRenderer extends DefaultClusterRenderer<MeasurementMapClusterItem> {
		public MapClusterRenderer(Context context, GoogleMap map,
				ClusterManager<MeasurementMapClusterItem> clusterManager) {
			super(context, map, clusterManager);
		}

		@Override
		protected void onBeforeClusterItemRendered(MeasurementMapClusterItem item,
				MarkerOptions markerOptions) {
			super.onBeforeClusterItemRendered(item, markerOptions);
			
			Measurement measurement = item.getMeasurement();
			mapManager.setMarkerOptions(measurement, displayedMeasurementType, markerOptions);
		}
	}

    private void selectMeasurementActivity() {
		Intent intent = new Intent(getActivity(), MeasurementCategoryActivity.class);

        if (selectedMeasurementActivity != null) {
            // Passes the current choice so the picker can show it as selected.
            intent.putExtra(MeasurementCategoryActivity.EXTRA_SELECTED_MEASUREMENT_ACTIVITY, selectedMeasurementActivity);
        }

		startActivityForResult(intent, REQUEST_MEASUREMENT_ACTIVITY);
	}

    private void setSelectedMeasurementActivity(MeasurementActivity selectedMeasurementActivity) {
        // Null-safe equality: going from null to null or to an equal activity changes nothing and
        // does not refetch.
        if (!(selectedMeasurementActivity != null ? selectedMeasurementActivity.equals(this.selectedMeasurementActivity) : this.selectedMeasurementActivity == null)) {
            this.selectedMeasurementActivity = selectedMeasurementActivity;

            // Update preferences
            SharedPreferences.Editor preferencesEditor = AndroidUtils.editPreferences(getContext());
            if (this.selectedMeasurementActivity != null) {
                String selectedMeasurementActivityString = measurementActivitiesManager.serializeActivity(this.selectedMeasurementActivity);
                preferencesEditor.putString(PREF_MAP_SELECTED_MEASUREMENT_ACTIVITY, selectedMeasurementActivityString);
            } else {
				// A cleared filter removes the key, so getSelectedMeasurementActivity reads null
				// next time.
				preferencesEditor.remove(PREF_MAP_SELECTED_MEASUREMENT_ACTIVITY);
            }
            preferencesEditor.commit();

			// Update the icon for the measurement activity menu
			updateSelectedMeasurementActivityMenuItem();

            // If the displayed measurement activity has changed, we fetch the new measurements
            fetchMeasurements();
        }
    }

	private void updateSelectedMeasurementActivityMenuItem() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (selectedMeasurementActivity == null) {
			measurementActivityMenuItem.setIcon(AndroidUtils.getDrawable(activity, R.drawable.ic_filter_white));
		} else {
			measurementActivityMenuItem.setIcon(AndroidUtils.getDrawable(activity, selectedMeasurementActivity.getIconResId()));

			Drawable icon = measurementActivityMenuItem.getIcon();

			// We mutate the drawable to avoid changing the icon color of all the instances of the drawable
			icon.mutate();

			// We set a filter to have a white icon
			LightingColorFilter lightingColorFilter = new LightingColorFilter(0xFF000000, 0xFFFFFFFF);
			icon.setColorFilter(lightingColorFilter);

			// Invalidate the icon to signal it should be redrawn
			icon.invalidateSelf();
		}
	}

    private MeasurementActivity getSelectedMeasurementActivity() {
		String selectedMeasurementActivityString = AndroidUtils.getPreferences(getActivity()).getString(PREF_MAP_SELECTED_MEASUREMENT_ACTIVITY, null);
		return measurementActivitiesManager.unserializeActivity(selectedMeasurementActivityString);
	}

	private void addMeasurements(List<Measurement> result) {
		// The list is replaced as a whole, not merged, so markers reflect only the latest fetch.
		if (measurements != null && result != null) {
			// Removing all previous measurements from the list
			measurements.clear();

			// Adding the measurements to the list of measurements
			measurements.addAll(result);

			// Recreate the markers for the displayed measurement type
			recreateMarkers();
		}
	}

	/**
	 * Recreates the markers for the current displayed measurement type
	 */
	private void recreateMarkers() {
		if (map != null && measurements != null) {
			// Adding the measurements to the cluster manager
			mapManager.addMeasurementsToCluser(measurements, clusterManager, displayedMeasurementType);
		}
	}
	
	/**
	 * Retrieves the measurement type the user wants to see on the map
	 * from the preferences
	 */
	private BluetoothCharacteristicType getPreferredMeasurementType() {
		// We read the preferred measurement type from the shared preferences
		String preferredType = AndroidUtils.getPreferences(getActivity()).getString(PREF_MAP_DISPLAYED_MEASUREMENT_TYPE, BluetoothCharacteristicType.TRUE_WIND_SPEED.name());
		
		// A missing preference defaults to TRUE_WIND_SPEED, and a stored name that is no longer a
		// constant falls back to it too, so null is never returned.
		BluetoothCharacteristicType type = null;
		try {
			type = BluetoothCharacteristicType.valueOf(preferredType);
		} catch (IllegalArgumentException e) {
			type = BluetoothCharacteristicType.TRUE_WIND_SPEED;
		}
		
		return type;
	}
	
	/**
	 * Sets the measurement the user wants to see on the map
	 * in the preferences
	 */
	private void setPreferredMeasurementType(BluetoothCharacteristicType type) {
		// We store the preferred measurement type in the shared preferences
		AndroidUtils.editPreferences(getActivity())
			.putString(PREF_MAP_DISPLAYED_MEASUREMENT_TYPE, type.name())
			.commit();
	}

	/**
	 * Initializes the measurement type translated choices
	 */
	private void initializeTranslatedChoices() {
		// The labels are static and filled only while slot 0 is still null, on the first onCreate
		// in the process. The slot order must match measurementTypeChoices.
		if (measurementTypeTranslatedChoices[0] == null) {
			measurementTypeTranslatedChoices[0] = getActivity().getString(R.string.measurement_wind_label);
			measurementTypeTranslatedChoices[1] = getActivity().getString(R.string.measurement_temperature_label);
			measurementTypeTranslatedChoices[2] = getActivity().getString(R.string.measurement_humidity_label);
			measurementTypeTranslatedChoices[3] = getActivity().getString(R.string.measurement_pressure_label);
			measurementTypeTranslatedChoices[4] = getActivity().getString(R.string.measurement_uv_index_label);
		}
	}
}
