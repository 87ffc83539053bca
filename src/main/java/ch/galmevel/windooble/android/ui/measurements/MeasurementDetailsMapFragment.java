/*
 * Shows the measurement passed in the fragment arguments as a single marker on an embedded Google
 * Map. The fragment is retained and keeps its inflated view. onCreateView therefore re-parents
 * that view, hooks the child map fragment's touch listener and requests the map asynchronously.
 * onMapReady then configures the map and, if a measurement was given, places the marker and zooms
 * to it. The my-location button is rerouted to recenter on that marker.
 */
package ch.galmevel.windooble.android.ui.measurements;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Measurement;
import app.util2.LocationUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MeasurementDetailsMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Argument key for the Parcelable Measurement, which is read once in onCreate.
     */
    public static final String ARGUMENT_MEASUREMENT = MeasurementDetailsMapFragment.class.getName() + ".ARGUMENT_MEASUREMENT";

    private static final int DEFAULT_MAP_ZOOM_LEVEL = 12;

    private Measurement measurement;
    private GoogleMap map;
    private Marker marker;

    /**
     * View inflated by an earlier onCreateView. It is retained with the fragment and returned
     * again when a new inflate fails.
     */
    private View currentView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (getArguments() != null) {
            measurement = getArguments().getParcelable(ARGUMENT_MEASUREMENT);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Detach the previously created view from its old parent
        if (currentView != null) {
            final ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                // A view can have only one parent, so it is removed from its old container before
                // it can be returned again.
                parent.removeView(currentView);
            }
        }

        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            currentView = inflater.inflate(R.layout.fragment_measurement_map, container, false);
        } catch (InflateException e) {
            // ignored, the previously created view is kept
        }

        // Keep the surrounding scroll view from intercepting touches on the map
        final EmbeddedMapFragment mapFragment = (EmbeddedMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.setListener(new EmbeddedMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                final MeasurementDetailsActivity activity = (MeasurementDetailsActivity) getActivity();
                final ScrollView scrollView = (activity != null ? activity.getScrollView() : null);
                if (scrollView != null) {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
            }
        });
        // The map arrives later through onMapReady. Until then map stays null and centerOnMarker
        // does nothing.
        mapFragment.getMapAsync(this);
        return currentView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        this.map = map;
        // clear() removes earlier markers, so the map ends up showing only the one added in
        // displayMeasurement.
        this.map.clear();
        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        // The location layer is turned on only when location permission is held, because the map
        // API refuses it without that permission.
        this.map.setMyLocationEnabled(LocationUtils.hasLocationPermissions(getActivity()));
        this.map.getUiSettings().setMyLocationButtonEnabled(true); // turns on "center on user's location" button
        this.map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                centerOnMarker();
                return true; // return true because it "consumes" the event - i.e. the default button behavior will not happen
            }
        });
        // Without a measurement argument the map stays empty and the location button does nothing,
        // because marker stays null.
        if (measurement != null) {
            displayMeasurement();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void displayMeasurement() {
        // Position marker at the measurement
        final MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(measurement.getLatitude(), measurement.getLongitude()));
        marker = map.addMarker(markerOptions);
        centerOnMarker();
    }

    private void centerOnMarker() {
        if (map != null && marker != null) {
            // Zooms to level 12 on the marker, the same target for the first display and for every
            // location button press.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), DEFAULT_MAP_ZOOM_LEVEL));
        }
    }

}
