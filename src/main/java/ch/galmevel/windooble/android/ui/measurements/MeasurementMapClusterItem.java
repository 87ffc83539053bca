/*
 * Adapts a Measurement to the map clustering library. The position is its latitude and longitude,
 * and ordering follows the Measurement's own compareTo, which MapManager uses to order the cluster
 * pick list.
 */
package ch.galmevel.windooble.android.ui.measurements;

import ch.galmevel.windooble.android.measuring.Measurement;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MeasurementMapClusterItem implements ClusterItem, Comparable<MeasurementMapClusterItem> {

    private final Measurement measurement;

    public MeasurementMapClusterItem(final Measurement measurement) {
        this.measurement = measurement;
    }

    @Override
    public LatLng getPosition() {
        // A new LatLng is built on every call from the measurement's current coordinates.
        return new LatLng(measurement.getLatitude(), measurement.getLongitude());
    }

    // The markers carry no info window text.
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    @Override
    public int compareTo(MeasurementMapClusterItem another) {
        return this.measurement.compareTo(another.measurement);
    }

}
