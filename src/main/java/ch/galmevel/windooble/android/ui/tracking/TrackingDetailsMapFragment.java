/*
 * Draws a tracking's measurements on a Google map as clustered markers joined by a black line,
 * then moves the camera to fit them. Drawing needs two asynchronous events: the map becoming ready
 * in onMapReady, and the measurements arriving through the listener registered with the hosting
 * activity in onStart. Whichever of the two happens second calls displayMeasurements. Change
 * notifications are ignored, so only loaded lists are drawn. The instance is retained, and its
 * inflated view is reused across recreation.
 */
package ch.galmevel.windooble.android.ui.tracking;

import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.galmevel.windooble.android.R;
import app.database.MeasurementStore;
import app.util2.LocationUtils;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.ui.measurements.MapManager;
import ch.galmevel.windooble.android.ui.measurements.MeasurementMapClusterItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.util.List;

public class TrackingDetailsMapFragment extends Fragment implements OnMapReadyCallback {

	private ClusterManager<MeasurementMapClusterItem> clusterManager;
	private View currentView;
	private MeasurementStore dbManager;
	private GoogleMap map;
	private MapManager mapManager;
	private List<Measurement> measurements;

	/**
	 * Bridges the listener's raw List to a typed list with an unchecked cast, so the activity must
	 * deliver Measurement elements.
	 */
	private final TrackingBackgroundFragment.MeasurementsListener measurementsCallback = new TrackingBackgroundFragment.MeasurementsListener() {
        @Override
        public void onMeasurementsLoaded(List measurements) {
            TrackingDetailsMapFragment.this.onMeasurementsLoaded((List<Measurement>) measurements);
        }

        @Override
        public void onMeasurementsChanged(List measurements) {
            // DO nothing
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		dbManager = new MeasurementStore(getActivity());
		mapManager = new MapManager(getActivity(), dbManager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A retained view may still be attached to the previous container, and a view with a
		// parent cannot be added to another one, so it is detached first.
		if (currentView != null) {
			ViewGroup parent = (ViewGroup) currentView.getParent();
			if (parent != null) {
				parent.removeView(currentView);
			}
		}

		// If inflation throws, currentView keeps the view from an earlier call, and that view is
		// returned again.
		try {
			currentView = inflater.inflate(R.layout.fragment_tracking_details_map, container, false);
		} catch (InflateException e) {
			// Do nothing
		}

		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		// onMapReady is called back with the map once it is available.
		mapFragment.getMapAsync(this);

		return currentView;
	}

	@Override
	public void onStart() {
		super.onStart();

		getTrackingDetailsActivity().addListener(measurementsCallback);
	}

    @Override
	public void onMapReady(GoogleMap map) {
    	this.map = map;

		// Clearing removes markers and lines left from earlier use before a new cluster manager is
		// set up on the map.
		this.map.clear();
		clusterManager = mapManager.setUpClusterManager(this.map);

		// The my-location layer is switched on only when location permission has been granted.
		this.map.setMyLocationEnabled(LocationUtils.hasLocationPermissions(getActivity()));
		this.map.getUiSettings().setMyLocationButtonEnabled(true);

		// Measurements may have arrived before the map was ready, and in that case they are drawn
		// now.
		if (measurements != null) {
			displayMeasurements();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		dbManager.close();
		getTrackingDetailsActivity().removeListener(measurementsCallback);
	}

	/**
	 * One pass builds both the polyline and the bounding box of all points.
	 */
	private void displayMeasurements() {
		if (measurements.isEmpty()) {
			return;
		}

		// The extremes are seeded from the first element, which the empty check above guarantees
		// exists.
		double minLatitude = measurements.get(0).getLatitude();
		double maxLatitude = measurements.get(0).getLatitude();
		double minLongitude = measurements.get(0).getLongitude();
		double maxLongitude = measurements.get(0).getLongitude();

		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.color(Color.BLACK);
		polylineOptions.width(5f);
		polylineOptions.visible(true);

		for (Measurement measurement : measurements) {
			if (measurement.getLatitude() < minLatitude) {
				minLatitude = measurement.getLatitude();
			}

			if (measurement.getLatitude() > maxLatitude) {
				maxLatitude = measurement.getLatitude();
			}

			if (measurement.getLongitude() < minLongitude) {
				minLongitude = measurement.getLongitude();
			}

			if (measurement.getLongitude() > maxLongitude) {
				maxLongitude = measurement.getLongitude();
			}

			polylineOptions.add(new LatLng(measurement.getLatitude(), measurement.getLongitude()));
		}

		mapManager.addMeasurementsToCluser(measurements, clusterManager, null);

		// A line needs at least two points, so a single measurement shows only its marker.
		if (measurements.size() >= 2) {
			map.addPolyline(polylineOptions);
		}

		// Example: points (46.0, 7.0) and (46.2, 7.5) give southwest (46.0, 7.0), northeast (46.2,
		// 7.5) and a fallback center of (46.1, 7.25).
		LatLngBounds bounds = new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));

		// Fitting the bounds is tried with 100 px padding, then with none. If both throw, the
		// camera only pans to the midpoint and keeps its current zoom.
		if (!centerOnBounds(bounds, 100) && !centerOnBounds(bounds, 0)) {
			LatLng center = new LatLng((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
			map.animateCamera(CameraUpdateFactory.newLatLng(center));
		}
	}

	/**
	 * The list is stored even when the map is not ready yet, so that onMapReady can draw it later.
	 */
	private void onMeasurementsLoaded(List<Measurement> measurements) {
		this.measurements = measurements;

		if (map != null) {
			displayMeasurements();
		}
	}

	private TrackingDetailsActivity getTrackingDetailsActivity() {
		return (TrackingDetailsActivity) getActivity();
	}

	/**
	 * Returns whether the camera animation was started. An IllegalStateException from building or
	 * applying the bounds update becomes false.
	 */
	private boolean centerOnBounds(LatLngBounds bounds, int padding) {
		try {
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
			return true;
		} catch (IllegalStateException e) {
			return false;
		}
	}

}
