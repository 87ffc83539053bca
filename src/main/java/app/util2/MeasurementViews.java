/*
 * Holds the weather arithmetic and formatting the measurement screens use, and binds a measurement
 * to a history list row. The pure helpers derive dew point, heat index, sea-level pressure and
 * wind chill from readings in °C, %, Pa, m and m/s, turn a bearing into a compass sector label,
 * and format values in the unit chosen through the data store. bindRow fills one row by calling
 * the image, description, time, shared-icon and click binders in turn. Each binder finds its own
 * view by id inside the row, so the row layout must contain all of them. The one static list of
 * five wind, temperature, humidity, pressure and UV types is built once at class load.
 */
package app.util2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementService;

import app.ble.CharacteristicType;
import data.DataStore;
import app.measurement.MeasurementType;
import app.measurement.MeasurementUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class MeasurementViews {

    /**
     * Filled once by the static block and handed out as the same instance by getMeasureTypes, so a
     * change any caller makes is seen by every later caller.
     */
    private static List measureTypes = null;

    static {
        measureTypes = new ArrayList(5);
        measureTypes.add(CharacteristicType.TRUE_WIND_SPEED);
        measureTypes.add(CharacteristicType.TEMPERATURE);
        measureTypes.add(CharacteristicType.HUMIDITY);
        measureTypes.add(CharacteristicType.PRESSURE);
        measureTypes.add(CharacteristicType.UV_INDEX);
    }

    /**
     * Derive dew point using given relative humidity (%) and temperature.
     * Temperature must be °C, result will be °C.
     */
    public static double dewPoint(double relativeHumidity, double airTemperature) {
        double A = 17.62;
        double B = 243.12; // °C
        // Magnus form with the well-known 17.62 and 243.12 °C coefficients; (log10(RH) - 2) /
        // 0.4343 equals ln(RH/100). Worked: RH 50 and 20 °C give -0.6931 + 1.3393 = 0.6462, so
        // 243.12 * 0.6462 / (17.62 - 0.6462) ≈ 9.26 °C. Humidity must be above zero for the
        // logarithm to be finite.
        double k2 = (Math.log10(relativeHumidity) - 2.0) / 0.4343 + (A * airTemperature) / (B + airTemperature);
        double dewPoint = (B * k2) / (A - k2);
        return dewPoint;
    }

    public static double heatIndex(double temp, double humidity) {
        // Heat index in °C, only computed from 27°C and 40% relative humidity on
        double c1 = -8.784694756;
        double c2 = 1.61139411;
        double c3 = 2.338548839;
        double c4 = -0.14611605;
        double c5 = -0.012308094;
        double c6 = -0.016424828;
        double c7 = 0.002211732;
        double c8 = 0.00072546;
        double c9 = -0.000003582;

        // humidity is the relative humidity in %. Below either threshold the air temperature comes
        // back unchanged.
        if ((temp < 27.) || (humidity < 40.)) {
            return temp;
        }
        // The polynomial is applied only once both thresholds are met. For example, 26.9 °C at any
        // humidity, or 30 °C at 39 %, returns the temperature itself.
        return c1 + (c2 * temp) + (c3 * humidity) + (c4 * temp * humidity) + (c5 * temp * temp) + (c6 * humidity * humidity) +
                    (c7 * temp * temp * humidity) + (c8 * temp * humidity * humidity) + (c9 * temp * temp * humidity * humidity);
    }

    /**
     * Reduces the given pressure in Pa to sea level for the given altitude in m, result in Pa.
     */
    public static double seaLevelPressure(double pressure, double stationAltitude) {
        double temperature = 288.15;
        double lapseRate = -0.0065;
        double qnhP0 = 1013.25; // ISA_MSL_STD_PRESSURE in hPa
        double pToP0 = pressure / 100.0 / qnhP0;
        // Barometric formula of the standard atmosphere with 288.15 K at sea level and a 6.5 K/km
        // lapse rate. The pressure ratio is raised to 0.19026, the reciprocal of 5.2559, then
        // increased by altitude * 0.0065 / 288.15 and raised back to 5.2559. Worked: 95000 Pa at
        // 500 m gives 0.98781 + 0.01128 = 0.99909, and 101325 * 0.99909^5.2559 ≈ 100840 Pa.
        return 101325.0 * Math.pow(Math.pow(pToP0, 0.1902631887545696) - stationAltitude * lapseRate / temperature, 5.255877432444129);
    }

    /**
     * Calculates the windchill, the cooling of the body due to the
     * combined effect of wind and actual temperature.
     *
     * @param windSpeed   Wind speed in m/s
     * @param temperature Measured temperature of air in °C
     * @return the windchill in °C, or the temperature where the formula does not apply
     */
    public static double windChill(final double windSpeed, final double temperature) {
        double returnTemperature;
        // Both formulas below work in km/h, so 2 m/s becomes 7.2 km/h.
        double windSpeedKmh = windSpeed * 3.6;

        // Windchill factor only applicable when windspeed is at least 5 km/h
        // and the temperature between -50°C and 10°C
        if ((windSpeedKmh >= 5.0) && (temperature >= -50.0) && (temperature <= 10.0)) {
            // Well-known wind chill index in °C and km/h. Worked: 0 °C at 7.2 km/h gives 13.12 -
            // 11.37 * 7.2^0.16 ≈ 13.12 - 15.59 = -2.47 °C.
            returnTemperature = 13.12 + (0.6215 * temperature) - 11.37 * Math.pow(windSpeedKmh, 0.16) + (0.3965 * temperature) * Math.pow(windSpeedKmh, 0.16);
        } else if ((windSpeedKmh < 5.0) && (temperature <= 10.0)) {
            // Below 5 km/h a straight ramp from the air temperature is used. Its ratio equals what
            // the index gives minus the temperature at exactly 5 km/h, so both branches meet
            // there; for example, 0 °C gives -1.59 °C from each. At 3.6 km/h and 0 °C the ramp
            // gives -1.59 / 5 * 3.6 ≈ -1.14 °C.
            double ratio = -1.59 + (0.1345 * temperature);
            returnTemperature = temperature + ((ratio / 5.0) * windSpeedKmh);
        } else {
            // Reached above 10 °C, or below -50 °C with at least 5 km/h; below -50 °C with weaker
            // wind still takes the ramp.
            returnTemperature = temperature;
        }

        return returnTemperature;
    }

    public static String formatTime(Measurement m, org.joda.time.format.DateTimeFormatter formatter) {
        // A missing offset is treated as 0.
        return DateUtils.formatWithOffset(m.getMeasuredAt(), (m.getMeasuredAtOffset() != null) ? m.getMeasuredAtOffset() : 0, formatter);
    }

    public static String formatValue(DataStore store, Number value, MeasurementType measureType) {
        StringBuilder sb = new StringBuilder();
        MeasurementUnit unit = measureType.unitFor(store);
        Context context = store.getContext();
        sb.append(unit.format(context, value));

        // The unit label is appended only for selectable units; other units come back as the
        // formatted number alone.
        if (unit.isSelectable()) {
            sb.append(" ");
            sb.append(unit.getLabel(context));
        }

        return sb.toString();
    }

    public static List getMeasureTypes() {
        return measureTypes;
    }

    public static String formatWindDirection(Context context, float direction, boolean showDegrees) {
        // One full turn is added only once, so -90 becomes 270 (W); values below -360 stay
        // negative and then match the north test.
        if (direction < 0) {
            direction += 360;
        }

        int resId = R.string.common_na;
        // Sixteen sectors of 22.5° centred on each point, with north wrapping around 0. The tests
        // cover every real number, so only NaN, which fails all comparisons, leaves the common_na
        // default. Worked: 200 lies in [191.25, 213.75) and gives card_ssw.
        if (direction >= 348.75 || direction < 11.25) {
            resId = R.string.card_n;
        } else if (direction >= 11.25 && direction < 33.75) {
            resId = R.string.card_nne;
        } else if (direction >= 33.75 && direction < 56.25) {
            resId = R.string.card_ne;
        } else if (direction >= 56.25 && direction < 78.75) {
            resId = R.string.card_ene;
        } else if (direction >= 78.75 && direction < 101.25) {
            resId = R.string.card_e;
        } else if (direction >= 101.25 && direction < 123.75) {
            resId = R.string.card_ese;
        } else if (direction >= 123.75 && direction < 146.25) {
            resId = R.string.card_se;
        } else if (direction >= 146.25 && direction < 168.75) {
            resId = R.string.card_sse;
        } else if (direction >= 168.75 && direction < 191.25) {
            resId = R.string.card_s;
        } else if (direction >= 191.25 && direction < 213.75) {
            resId = R.string.card_ssw;
        } else if (direction >= 213.75 && direction < 236.25) {
            resId = R.string.card_sw;
        } else if (direction >= 236.25 && direction < 258.75) {
            resId = R.string.card_wsw;
        } else if (direction >= 258.75 && direction < 281.25) {
            resId = R.string.card_w;
        } else if (direction >= 281.25 && direction < 303.75) {
            resId = R.string.card_wnw;
        } else if (direction >= 303.75 && direction < 326.25) {
            resId = R.string.card_nw;
        } else if (direction >= 326.25 && direction < 348.75) {
            resId = R.string.card_nnw;
        }

        StringBuilder sb = new StringBuilder(context.getString(resId));

        if (showDegrees) {
            sb.append(" - ");
            // The cast truncates, so 359.9 shows as 359°.
            sb.append((int) direction);
            sb.append("°");
        }

        return sb.toString();
    }


    public static Double getLatestTrueWindDirection(MeasurementService service) {
        // Null unless a service exists, its sensor is ready and location tracking is on. When all
        // three hold, a fresh measurement is built just to read the direction, which may itself be
        // null.
        if (service != null && service.isSensorReady() && service.isLocationTracking()) {
            Measurement m = service.buildMeasurement();
            return m.getTrueWindDirection();
        }

        return null;
    }

    /**
     * Returns whether a measurement has both humidity and temperature.
     */
    public static boolean hasHumidityAndTemperature(Measurement m) {
        return m.getHumidity() != null && m.getTemperature() != null;
    }


    /**
     * Returns whether a measurement has both temperature and humidity.
     */
    public static boolean hasTemperatureAndHumidity(Measurement m) {
        return m.getTemperature() != null && m.getHumidity() != null;
    }

    /**
     * Returns whether a measurement has both pressure and altitude.
     */
    public static boolean hasPressureAndAltitude(Measurement m) {
        return m.getPressure() != null && m.getAltitude() != null;
    }

    /**
     * Returns whether a measurement has both wind speed and temperature.
     */
    public static boolean hasWindSpeedAndTemperature(Measurement m) {
        return m.getWindSpeed() != null && m.getTemperature() != null;
    }

    /**
     * Returns whether a measurement has an orientation.
     */
    public static boolean hasOrientation(Measurement m) {
        return m.getOrientation() != null;
    }

    /**
     * Returns the opposite bearing of the given bearing.
     */
    public static float oppositeBearing(float bearing) {
        // Meant for bearings from 0 to 360: 90 gives 270 and 200 gives 20. Inputs outside that
        // range are not wrapped, so -10 gives 170.
        if (bearing >= 180) {
            return bearing - 180.0f;
        } else {
            return bearing + 180.0f;
        }
    }


    //
    // {@link Measurement} views binding.
    //

    /**
     * Listener used for a click on a {@link Measurement Measurement}.
     */
    public static interface MeasurementClickListener {
        void onMeasurementClick(Measurement m);
    }

    private static void bindClickListener(View row, Measurement measurement, MeasurementClickListener listener) {
        // The listener is captured and only called on click, so a null listener fails at click
        // time rather than while binding.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMeasurementClick(measurement);
            }
        });
    }

    private static void bindDescription(DataStore store, View row, Measurement measurement) {
        Context context = store.getContext();
        StringBuilder sb = new StringBuilder();
        if (measurement.getWindSpeed() != null) {
            MeasurementUnit unit = MeasurementType.SPEED.unitFor(store);
            sb.append(unit.format(context, measurement.getWindSpeed()));
            sb.append(" ");
            sb.append(unit.getLabel(context));
        }

        // The separator is only written between speed text and a temperature.
        if (sb.length() > 0 && measurement.getTemperature() != null) {
            sb.append(" / ");
        }

        if (measurement.getTemperature() != null) {
            MeasurementUnit unit = MeasurementType.TEMPERATURE.unitFor(store);
            sb.append(unit.format(context, measurement.getTemperature()));
            sb.append(" ");
            sb.append(unit.getLabel(context));
        }

        // With neither speed nor temperature the builder stays empty and the row shows N/A.
        if (sb.length() <= 0) {
            sb.append("N/A");
        }

        TextView description = (TextView) row.findViewById(R.id.history_row_measure_description);
        description.setText(sb.toString());
    }

    private static void bindImage(Context context, StorageHelper storageHelper, View row, Measurement measurement) {
        ImageView image = (ImageView) row.findViewById(R.id.history_row_measure_image);
        File imageFile = null;

        if (measurement.getImageUid() != null) {
            imageFile = storageHelper.findPicture(measurement.getImageUid());
        }

        // Falls back to the placeholder when there is no image id, no file is found, or the file
        // no longer exists.
        if (imageFile != null && imageFile.exists()) {
            image.setImageBitmap(BitmapUtils.decodeFile(imageFile));
        } else {
            image.setImageDrawable(AndroidUtils.getDrawable(context, R.drawable.ic_no_image_black));
        }
    }

    private static void bindSharedIcon(View row, Measurement measurement) {
        ImageView sharedIcon = (ImageView) row.findViewById(R.id.history_row_measure_shared);
        if (measurement.isShared()) {
            // A synced shared measurement shows the cloud icon, and an unsynced one shows the
            // upload icon.
            sharedIcon.setImageDrawable(AndroidUtils.getDrawable(row, (measurement.isSynced()) ? R.drawable.ic_cloud_black_24dp : R.drawable.ic_cloud_upload_black_24dp));
            // Hide the icon for synced measurements in the lite version
            sharedIcon.setVisibility(!Application.isLiteVersion() || !measurement.isSynced() ? View.VISIBLE : View.GONE);
        } else {
            // Every branch sets the visibility, so binding the same row again for another
            // measurement leaves no earlier state behind.
            sharedIcon.setVisibility(View.GONE);
        }
    }

    private static void bindTime(View row, Measurement measurement) {
        TextView time = (TextView) row.findViewById(R.id.history_row_measure_time);
        // A new medium date-time formatter, in the default locale, is built for every row.
        org.joda.time.format.DateTimeFormatter fmt = org.joda.time.format.DateTimeFormat.mediumDateTime();
        time.setText(formatTime(measurement, fmt));
    }

    public static void bindRow(DataStore store, StorageHelper storageHelper, View row, Measurement measurement, MeasurementClickListener listener) {
        bindImage(store.getContext(), storageHelper, row, measurement);
        bindDescription(store, row, measurement);
        bindTime(row, measurement);
        bindSharedIcon(row, measurement);
        bindClickListener(row, measurement, listener);
    }

}
