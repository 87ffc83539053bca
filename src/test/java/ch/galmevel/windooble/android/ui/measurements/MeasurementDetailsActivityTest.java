/*
 * Opens MeasurementDetailsActivity with a Measurement in its intent extra and reads every group
 * and child row of its expandable list into an insertion-ordered map from label to value text. One
 * assertion compares the map's string form, so row order, labels and number formatting all count.
 */
package ch.galmevel.windooble.android.ui.measurements;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;


import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Measurement;

/** Measurement details: the measured values and the ones derived from them, in the default units. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementDetailsActivityTest {

    /**
     * A later row with the same label overwrites the earlier value but keeps the earlier position.
     */
    private static void put(Map<String, String> rows, View row) {
        rows.put(((TextView) row.findViewById(R.id.measurement_details_value_label)).getText().toString(),
                ((TextView) row.findViewById(R.id.measurement_details_value)).getText().toString());
    }

    @Test
    public void showsMeasuredAndDerivedValues() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        Measurement measurement = new Measurement();
        // Wind of 10 and pressure of 95000 show up in the expected text as 36.0 km/h (10 × 3.6)
        // and 950.0 hPa (95000 / 100).
        measurement.setWindSpeed(10.0);
        measurement.setTemperature(0.0);
        measurement.setHumidity(50.0);
        measurement.setPressure(95000.0);
        measurement.setAltitude(540.0);
        measurement.updateTimestamp();
        Intent intent = new Intent(app, MeasurementDetailsActivity.class).putExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT, measurement);
        MeasurementDetailsActivity details = Robolectric.buildActivity(MeasurementDetailsActivity.class, intent).setup().get();

        ExpandableListView list = details.findViewById(R.id.measurement_values);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        Map<String, String> rows = new LinkedHashMap<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each group row is read as expanded and is followed by its child rows, so the map's
            // order mirrors the list.
            put(rows, adapter.getGroupView(g, true, null, list));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                put(rows, adapter.getChildView(g, c, false, null, list));
            }
        }
        // Wind chill at 36 km/h and 0 °C, dew point at 50 % and 0 °C, 950 hPa reduced from 540 m.
        assertEquals("{Wind=36.0 km/h, Temperature=0.0 °C, Wind chill=-7.1 °C, Heat index=0.0 °C, Humidity=50.0 %,"
                + " Dew point=-9.2 °C, Pressure=950.0 hPa, QNH=1013.2 hPa, Altitude=540 m}", rows.toString());
    }
}
