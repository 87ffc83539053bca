/*
 * Builds a clustered Google Map of measurements and draws their markers. setUpClusterManager
 * creates a ClusterManager that reclusters on camera changes. A tapped marker opens
 * MeasurementDetailsActivity, and a tapped cluster opens a pick list first.
 * addMeasurementsToCluser then fills that manager with the measurements that carry the selected
 * characteristic. setMarkerOptions gives each marker a round coloured icon; the colour comes from
 * fixed bands per characteristic, and the bitmaps are held in a static cache shared by all
 * instances. The colour and icon lookups throw IllegalArgumentException for characteristics other
 * than wind speed, temperature, humidity, pressure and UV index.
 */
package ch.galmevel.windooble.android.ui.measurements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;

import ch.galmevel.windooble.android.R;
import app.ble.CharacteristicType;
import app.ble.GattUuid;
import app.database.MeasurementStore;
import ch.galmevel.windooble.android.measuring.Measurement;
import app.util2.AndroidUtils;
import app.util2.MeasurementViews;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;

public class MapManager {

    private static final String TAG = MapManager.class.getSimpleName();

    /**
     * Lower bounds of the wind colour bands: a speed below WIND_LOW is very low, and one from
     * WIND_VERY_HIGH up is very high. The temperature, humidity and pressure bounds below follow
     * the same three-step pattern. All of them are public and non-final, so changing one changes
     * the colour chosen for every later marker.
     */
    public static double WIND_LOW = 10.42;
    public static double WIND_HIGH = 20.83;
    public static double WIND_VERY_HIGH = 31.25;

    public static double TEMPERATURE_LOW = -3.75;
    public static double TEMPERATURE_HIGH = 17.5;
    public static double TEMPERATURE_VERY_HIGH = 38.75;

    public static double HUMIDITY_LOW = 25;
    public static double HUMIDITY_HIGH = 50;
    public static double HUMIDITY_VERY_HIGH = 75;

    public static double PRESSURE_LOW = 95000;
    public static double PRESSURE_HIGH = 100000;
    public static double PRESSURE_VERY_HIGH = 105000;

    /**
     * UV index uses four integer bounds and five colours instead of the three bounds and four
     * colours above.
     */
    public static int UV_INDEX_MODERATE = 3;
    public static int UV_INDEX_HIGH = 6;
    public static int UV_INDEX_VERY_HIGH = 8;
    public static int UV_INDEX_EXTREME = 11;

    /**
     * For each characteristic, marker bitmaps keyed by colour resource id. Two markers of the same
     * characteristic and colour look the same, so one bitmap is drawn per pair and then reused.
     */
    private static Map<CharacteristicType, Map<Integer, Bitmap>> bitmapCache;
    static {
        bitmapCache = new HashMap<>();
        // Pre-creates an inner map for each environmental sensing characteristic, so
        // getMarkerBitmap only ever fills inner maps and never adds outer keys.
        for (final CharacteristicType type : CharacteristicType.forService(GattUuid.ENVIRONMENTAL_SENSING)) {
            bitmapCache.put(type, new HashMap<Integer, Bitmap>());
        }
    }

    private Activity activity;
    private MeasurementStore databaseManager;

    public MapManager(final Activity activity, final MeasurementStore databaseManager) {
        super();
        this.activity = activity;
        this.databaseManager = databaseManager;
    }

    public ClusterManager<MeasurementMapClusterItem> setUpClusterManager(final GoogleMap map) {
        return setUpClusterManager(map, null);
    }

    public ClusterManager<MeasurementMapClusterItem> setUpClusterManager(final GoogleMap map, final GoogleMap.OnCameraChangeListener onCameraChangeListener) {
        final ClusterManager<MeasurementMapClusterItem> clusterManager = new ClusterManager<>(activity, map);
        // The map holds a single camera change listener, so this one both reclusters for the new
        // view and forwards to the optional caller listener.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                clusterManager.onCameraIdle();
                if (null != onCameraChangeListener) {
                    onCameraChangeListener.onCameraChange(cameraPosition);
                }
            }
        });
        // Marker taps go to the cluster manager, which hands them to the cluster or item listeners
        // set below.
        map.setOnMarkerClickListener(clusterManager);
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MeasurementMapClusterItem>() {
            @Override
            public boolean onClusterClick(final Cluster<MeasurementMapClusterItem> cluster) {
                chooseMeasurementDetails(cluster);
                // Returning true marks the click as handled, so the map skips its default marker
                // behaviour.
                return true;
            }
        });
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MeasurementMapClusterItem>() {
            @Override
            public boolean onClusterItemClick(MeasurementMapClusterItem clusterItem) {
                showMeasurementDetails(clusterItem.getMeasurement());
                return true;
            }
        });
        return clusterManager;
    }

    public ArrayList<MeasurementMapClusterItem> addMeasurementsToCluser(final List<Measurement> measurements, final ClusterManager<MeasurementMapClusterItem> clusterManager, final CharacteristicType selectedCharacteristic) {
        // Earlier items are cleared first, so each call replaces the map contents instead of
        // adding to them.
        clusterManager.clearItems();
        ArrayList<MeasurementMapClusterItem> clusterItems = new ArrayList<>(measurements.size());
        for (Measurement measurement : measurements) {
            // A null characteristic keeps every measurement; otherwise only those with a value for
            // it are kept. Example: with 10 measurements, of which 4 have a humidity value,
            // HUMIDITY gives 4 items and the log reports 4 out of 10.
            if ((selectedCharacteristic == null || measurement.hasCharacteristicValue(selectedCharacteristic))) {
                MeasurementMapClusterItem clusterItem = new MeasurementMapClusterItem(measurement);
                clusterItems.add(clusterItem);
            }
        }
        clusterManager.addItems(clusterItems);
        if (!clusterItems.isEmpty()) {
            Log.d(TAG, "Added " + clusterItems.size() + " visible markers to map (out of " + measurements.size() +
                    " measurements)");
        }
        // cluster() recomputes the clusters so the new items show without waiting for a camera
        // move.
        clusterManager.cluster();
        return clusterItems;
    }

    public void setMarkerOptions(final Measurement measurement, final CharacteristicType selectedCharacteristic, final MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(measurement,
                selectedCharacteristic)));
        // Only wind markers with a known orientation are laid flat and rotated, by the orientation
        // plus 90 degrees; for example, an orientation of 0 gives a rotation of 90.
        if (CharacteristicType.TRUE_WIND_SPEED.equals(selectedCharacteristic) &&
                measurement.getOrientation() != null) {
            markerOptions.flat(true).rotation(measurement.getOrientation() + 90);
        }
    }

    private void chooseMeasurementDetails(final Cluster<MeasurementMapClusterItem> cluster) {
        final List<MeasurementMapClusterItem> mapMeasurements = new ArrayList<>(cluster.getItems());
        // Sorting by the Measurement comparison and then reversing lists the cluster items in
        // descending order by that comparison.
        Collections.sort(mapMeasurements);
        Collections.reverse(mapMeasurements);
        final List<String> choices = new ArrayList<>(mapMeasurements.size());
        for (MeasurementMapClusterItem mapMeasurement : mapMeasurements) {
            int iteration = 1;
            String choice;
            // Each label is the formatted time. When a label is already taken, the loop retries
            // with a counter, so three items with the same time become "label", "label (2)" and
            // "label (3)".
            do {
                choice = getClusterChoice(mapMeasurement, iteration);
                iteration++;
            } while (choices.contains(choice));
            choices.add(choice);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.map_cluster_choice_dialog_title, choices.size()));
        builder.setItems(choices.toArray(new String[choices.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // choices and mapMeasurements are built in the same order, so the clicked index
                // picks the matching measurement; the bounds check ignores any index outside the
                // list.
                if (i >= 0 && i < mapMeasurements.size()) {
                    showMeasurementDetails(mapMeasurements.get(i).getMeasurement());
                }
            }
        });
        builder.show();
    }

    private String getClusterChoice(final MeasurementMapClusterItem mapMeasurement, final int iteration) {
        final String choice = MeasurementViews.formatTime(mapMeasurement.getMeasurement(),
                DateTimeFormat.mediumDateTime());
        // The first attempt returns the bare time; later attempts append the attempt number in
        // parentheses.
        return (iteration <= 1 ? choice : choice + " (" + iteration + ")");
    }

    private void showMeasurementDetails(final Measurement measurement) {
        final Intent intent = new Intent(activity, MeasurementDetailsActivity.class);
        intent.putExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT, measurement);
        activity.startActivity(intent);
    }

    private Bitmap getMarkerBitmap(final Measurement measurement, final CharacteristicType selectedCharacteristic) {
        // The colour resource id is the cache key. Computing it first also throws for a
        // measurement lacking the characteristic, before any bitmap work. Example: wind readings
        // of 12 and 18 both fall in the low band, so the second reuses the bitmap drawn for the
        // first.
        final int colorId = getMarkerColorRes(measurement, selectedCharacteristic);
        if (!bitmapCache.containsKey(selectedCharacteristic) || !bitmapCache.get(selectedCharacteristic).containsKey(colorId)) {
            final Bitmap bitmap = createMarkerBitmap(measurement, selectedCharacteristic);
            bitmapCache.get(selectedCharacteristic).put(colorId, bitmap);
        }
        return bitmapCache.get(selectedCharacteristic).get(colorId);
    }

    private Bitmap createMarkerBitmap(final Measurement measurement, final CharacteristicType selectedCharacteristic) {

        // create the combined marker drawable
        final Drawable markerDrawable = AndroidUtils.getDrawable(activity, R.drawable.map_marker);
        // The marker drawable must be a layer list holding marker_circle and marker_icon layers.
        // mutate() keeps the changes below off the shared resource state, so other uses of the
        // drawable keep its original look.
        LayerDrawable layers = (LayerDrawable) markerDrawable;
        layers.mutate();
        layers.setDrawableByLayerId(R.id.marker_icon, AndroidUtils.getDrawable(activity, getIconRes(selectedCharacteristic)));
        GradientDrawable circle = (GradientDrawable) layers.findDrawableByLayerId(R.id.marker_circle);
        circle.mutate();
        circle.setColor(AndroidUtils.getColor(activity, getMarkerColorRes(measurement, selectedCharacteristic)));
        // Layer 0 fills the full bounds and layer 1 is drawn 3 dp inside each edge.
        layers.setLayerInset(0, 0, 0, 0, 0);
        final int padding = AndroidUtils.dipToPixels(activity, 3);
        layers.setLayerInset(1, padding, padding, padding, padding);

        // now build the bitmap from the layers drawable
        final int width = AndroidUtils.dipToPixels(activity, 30);
        final int height = width;
        // The layers are drawn once into a square 30 dp ARGB bitmap, and that bitmap is what the
        // cache keeps.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        markerDrawable.setBounds(0,0, width, height);
        markerDrawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private int getMarkerColorRes(final Measurement measurement, final CharacteristicType selectedCharacteristic) {
        // The check runs before the switch so that a missing value never reaches a getter.
        // addMeasurementsToCluser already drops such measurements when a characteristic is
        // selected.
        if (!measurement.hasCharacteristicValue(selectedCharacteristic)) {
            throw new IllegalArgumentException("Measurement does not have the " +
                    selectedCharacteristic.name() + " characteristic available");
        }
        switch (selectedCharacteristic) {
            case TRUE_WIND_SPEED:
                return getWindColorRes(measurement.getWindSpeed());
            case TEMPERATURE:
                return getTemperatureColorRes(measurement.getTemperature());
            case HUMIDITY:
                return getHumidityColorRes(measurement.getHumidity());
            case PRESSURE:
                return getPressureColorRes(measurement.getPressure());
            case UV_INDEX:
                return getUvIndexColorRes(measurement.getUvIndex());
            default:
                throw new IllegalArgumentException("Characteristic type " + selectedCharacteristic.name() +
                        " does not have a color for map display");
        }
    }

    /**
     * Bands are half-open, so a value equal to a bound goes to the higher band. Example: a wind of
     * 20.83 is not below WIND_HIGH, so it is high, not low.
     */
    private int getWindColorRes(final double wind) {
        if (wind < WIND_LOW) {
            return R.color.map_marker_very_low;
        }
        else if (wind < WIND_HIGH) {
            return R.color.map_marker_low;
        }
        else if (wind < WIND_VERY_HIGH) {
            return R.color.map_marker_high;
        }
        return R.color.map_marker_very_high;
    }

    private int getTemperatureColorRes(final double temperature) {
        // Example: a temperature of 17.5 equals TEMPERATURE_HIGH and is therefore high, while -5
        // is below -3.75 and is very low.
        if (temperature < TEMPERATURE_LOW) {
            return R.color.map_marker_very_low;
        }
        else if (temperature < TEMPERATURE_HIGH) {
            return R.color.map_marker_low;
        }
        else if (temperature < TEMPERATURE_VERY_HIGH) {
            return R.color.map_marker_high;
        }
        return R.color.map_marker_very_high;
    }

    private int getHumidityColorRes(final double humidity) {
        // Example: a humidity of 80 is at least HUMIDITY_VERY_HIGH, so it falls through to very
        // high.
        if (humidity < HUMIDITY_LOW) {
            return R.color.map_marker_very_low;
        }
        else if (humidity < HUMIDITY_HIGH) {
            return R.color.map_marker_low;
        }
        else if (humidity < HUMIDITY_VERY_HIGH) {
            return R.color.map_marker_high;
        }
        return R.color.map_marker_very_high;
    }

    private int getPressureColorRes(final double pressure) {
        // Example: a pressure of 101325 is at least 100000 but below 105000, so it is high.
        if (pressure < PRESSURE_LOW) {
            return R.color.map_marker_very_low;
        }
        else if (pressure < PRESSURE_HIGH) {
            return R.color.map_marker_low;
        }
        else if (pressure < PRESSURE_VERY_HIGH) {
            return R.color.map_marker_high;
        }
        return R.color.map_marker_very_high;
    }

    private int getUvIndexColorRes(final int uvIndex) {
        // The integer bands work out to 0 to 2 low, 3 to 5 moderate, 6 and 7 high, 8 to 10 very
        // high, and 11 and up extreme.
        if (uvIndex < UV_INDEX_MODERATE) {
            return R.color.uv_index_low;
        }
        else if (uvIndex < UV_INDEX_HIGH) {
            return R.color.uv_index_moderate;
        }
        else if (uvIndex < UV_INDEX_VERY_HIGH) {
            return R.color.uv_index_high;
        }
        else if (uvIndex < UV_INDEX_EXTREME) {
            return R.color.uv_index_very_high;
        }
        return R.color.uv_index_extreme;
    }

    public int getIconRes(final CharacteristicType characteristicType) {
        // Covers the same five characteristics as getMarkerColorRes. The icon becomes the
        // marker_icon layer in createMarkerBitmap.
        switch (characteristicType) {
            case TRUE_WIND_SPEED:
                return R.drawable.ic_wind_icon;
            case TEMPERATURE:
                return R.drawable.ic_temperature_icon;
            case HUMIDITY:
                return R.drawable.ic_humidity_icon;
            case PRESSURE:
                return R.drawable.ic_pressure_icon;
            case UV_INDEX:
                return R.drawable.ic_uv_index_icon;
            default:
                throw new IllegalArgumentException("Characteristic type " + characteristicType.name() +
                        " does not have an icon for map display");
        }
    }
}
