/*
 * Derives weather values from raw readings and fills a history list row from a Measurement. The
 * has* checks report whether a Measurement carries the inputs a compute* formula needs, so callers
 * test first and then pass plain values. Wind bearings go from a device orientation to the
 * opposite-side bearing, then to a localized compass label. setUpMeasurementRow runs the private
 * row setters in turn, each filling one child view by id, while formatDate and formatNumericValue
 * supply the shared date and unit formatting.
 */
package ch.galmevel.windooble.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicType;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.measuring.MeasurementUnit;
import ch.galmevel.windooble.android.measuring.MeasurementUnitType;
import ch.galmevel.windooble.android.sensor.SensorContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MeasurementUtils {

    /**
     * Order is fixed by the static block below: wind speed, temperature, humidity, pressure, UV
     * index.
     */
    private static List<BluetoothCharacteristicType> mainTypes
            = new ArrayList<>(5);

    static {
        mainTypes.add(BluetoothCharacteristicType.TRUE_WIND_SPEED);
        mainTypes.add(BluetoothCharacteristicType.TEMPERATURE);
        mainTypes.add(BluetoothCharacteristicType.HUMIDITY);
        mainTypes.add(BluetoothCharacteristicType.PRESSURE);
        mainTypes.add(BluetoothCharacteristicType.UV_INDEX);
    }

    /**
     * Returns the shared static list itself rather than a copy, so any change a caller makes is
     * seen by every later caller.
     */
    public static List<BluetoothCharacteristicType> getMainTypes() {
        return mainTypes;
    }

    /**
     * Guards computeWindChill: both wind and temperature must be present before their values can
     * be unboxed.
     */
    public static boolean hasWindChill(Measurement measurement) {
        return measurement.getWind() != null
                && measurement.getTemperature() != null;
    }

    /**
     * Takes wind speed in m/s and air temperature in °C and returns °C. Example: 10 m/s becomes 36
     * km/h, and at 0 °C the second branch gives 13.12 - 11.37 * 36^0.16 ≈ 13.12 - 20.17 ≈ -7.05
     * °C.
     */
    public static double computeWindChill(double speed, double ta) {
        speed *= 3.6; // m.s-1 to km/h
        double windChill = ta;
        // Below 5 km/h the value moves linearly from ta at calm to 1.1345 * ta - 1.59 at 5 km/h;
        // this branch has no lower temperature bound.
        if (speed < 5 && ta <= 10) {
            windChill += ((0.1345 * ta + -1.59) / 5) * speed;
        } else if (speed >= 5 && ta >= -50 && ta <= 10) {
            windChill = 13.12 + 0.6215 * ta - 11.37 * Math.pow(speed, 0.16) + 0.3965 * ta * Math.pow(speed, 0.16);
        }
        // Above 10 °C, or below -50 °C at 5 km/h or more, ta falls through unchanged.
        return windChill;
    }

    public static boolean hasDewPoint(Measurement measurement) {
        return measurement.getHumidity() != null
                && measurement.getTemperature() != null;
    }

    /**
     * Takes relative humidity in percent and temperature in °C. (log10(rh) - 2) / 0.4343 is about
     * ln(rh / 100), so alpha is ln(rh / 100) + 17.62 * ta / (243.12 + ta), and the return inverts
     * that same expression for temperature. At rh = 100 the log term is 0 and the result equals
     * ta; rh = 0 gives a log of negative infinity and a NaN result.
     */
    public static double computeDewPoint(double rh, double ta) {
        double alpha = (Math.log10(rh) - 2) / 0.4343 + (17.62 * ta) / (243.12 + ta);
        // in °C
        return 243.12 * alpha / (17.62 - alpha);
    }

    public static boolean hasQnh(Measurement measurement) {
        return measurement.getPressure() != null
                && measurement.getAltitude() != null;
    }

    /**
     * Takes station pressure in Pa and altitude in m and returns sea-level pressure in Pa. The two
     * exponents are reciprocals, so at altitude 0 the input comes back unchanged. Example: 95000
     * Pa at 540 m gives 950 hPa, (950 / 1013.25)^0.190263 ≈ 0.98781, adding 0.0065 * 540 / 288.15
     * ≈ 0.01218 gives ≈ 0.99999, and raising back and scaling by 101325 yields about 101320 Pa.
     */
    public static double computeQnh(double pressure, double altitude) {
        double pressureInHPa = pressure / 100;

        double qnh = (pressureInHPa / 1013.25);
        qnh = Math.pow(qnh, 0.1902631887545696);

        double a = -0.0065; // temperature lapse rate in K/m

        double h = altitude; // altitude in m

        // Because a is negative, this adds to the ratio for positive altitudes, lifting the result
        // above station pressure.
        qnh = qnh - ((a * h) / 288.15);
        qnh = Math.pow(qnh, 5.255877432444129);
        qnh = qnh * 101325;
        return qnh;
    }

    public static boolean hasHeatIndex(Measurement measurement) {
        return measurement.getTemperature() != null
                && measurement.getHumidity() != null;
    }

    /**
     * Takes temperature in °C and relative humidity in percent and returns °C. The polynomial
     * applies only at 27 °C or more and 40 % or more; otherwise ta is returned as is. Example: 30
     * °C at 50 % sums the nine terms to about 31.0 °C.
     */
    public static double computeHeatIndex(double ta, double rh) {
        // Heat index coefficients (for ta >= 27 °C && rh >= 40)
        double coeffs[] = {
                -8.784694756,
                1.61139411,
                2.338548839,
                -0.14611605,
                -0.012308094,
                -0.016424828,
                0.002211732,
                0.00072546,
                -0.000003582
        };
        double heatIndex = ta;
        if (ta >= 27 && rh >= 40) {
            heatIndex = coeffs[0]
                    + coeffs[1] * ta
                    + coeffs[2] * rh
                    + coeffs[3] * ta * rh
                    + coeffs[4] * ta * ta
                    + coeffs[5] * rh * rh
                    + coeffs[6] * ta * ta * rh
                    + coeffs[7] * ta * rh * rh
                    + coeffs[8] * ta * ta * rh * rh;
        }
        return heatIndex;
    }

    public static boolean hasWindDirection(Measurement measurement) {
        return measurement.getOrientation() != null;
    }

    /**
     * Returns null unless a service exists, is measuring and is tracking location; then it builds
     * a fresh Measurement from the service on each call and returns its declination-corrected
     * direction, which may itself be null.
     */
    public static Double getWindDirectionWithMagneticDeclination(MeasurementService service) {
        Double ret = null;
        if (service != null && service.isMeasuring() && service.isTrackingLocation()) {
            Measurement measurement = service.buildMeasurement();
            ret = measurement.getWindDirectionWithMagneticDeclination();
        }
        return ret;
    }

    /**
     * Turns a bearing around by 180 degrees and stays within 0 to 360 for inputs in that range: 90
     * gives 270, 200 gives 20.
     */
    public static float orientationToWindDirection(float orientation) {
        return orientation >= 180 ? orientation - 180 : orientation + 180;
    }

    /**
     * Maps a bearing to one of 16 compass labels, each spanning 22.5 degrees centred on its point,
     * so N covers 348.75 to 11.25. Example: 200 lies in 191.25 to 213.75 and gives the SSW label;
     * with highPrecision the text becomes that label followed by " - 200°".
     */
    public static String getWindDirectionString(Context context, float direction,
                                                boolean highPrecision) {
        // Only one turn is added, so -30 becomes 330 (NNW), while values below -360 stay negative
        // and match N through direction < 11.25.
        if (direction < 0) {
            direction += 360;
        }
        int directionLabelId;
        if (direction >= 348.75 || direction < 11.25) {
            directionLabelId = R.string.card_n;
        } else if (direction >= 11.25 && direction < 33.75) {
            directionLabelId = R.string.card_nne;
        } else if (direction >= 33.75 && direction < 56.25) {
            directionLabelId = R.string.card_ne;
        } else if (direction >= 56.25 && direction < 78.75) {
            directionLabelId = R.string.card_ene;
        } else if (direction >= 78.75 && direction < 101.25) {
            directionLabelId = R.string.card_e;
        } else if (direction >= 101.25 && direction < 123.75) {
            directionLabelId = R.string.card_ese;
        } else if (direction >= 123.75 && direction < 146.25) {
            directionLabelId = R.string.card_se;
        } else if (direction >= 146.25 && direction < 168.75) {
            directionLabelId = R.string.card_sse;
        } else if (direction >= 168.75 && direction < 191.25) {
            directionLabelId = R.string.card_s;
        } else if (direction >= 191.25 && direction < 213.75) {
            directionLabelId = R.string.card_ssw;
        } else if (direction >= 213.75 && direction < 236.25) {
            directionLabelId = R.string.card_sw;
        } else if (direction >= 236.25 && direction < 258.75) {
            directionLabelId = R.string.card_wsw;
        } else if (direction >= 258.75 && direction < 281.25) {
            directionLabelId = R.string.card_w;
        } else if (direction >= 281.25 && direction < 303.75) {
            directionLabelId = R.string.card_wnw;
        } else if (direction >= 303.75 && direction < 326.25) {
            directionLabelId = R.string.card_nw;
        } else if (direction >= 326.25 && direction < 348.75) {
            directionLabelId = R.string.card_nnw;
        } else {
            // Reached only when no comparison holds, such as for NaN.
            directionLabelId = R.string.common_na;
        }
        StringBuilder directionLabelBuilder = new StringBuilder(context.getString(directionLabelId));
        if (highPrecision) {
            // The int cast truncates, so 200.9 prints as 200.
            directionLabelBuilder.append(" - ").append((int) direction).append("°");
        }
        return directionLabelBuilder.toString();
    }

    /**
     * Callback fired when a history row built by setUpMeasurementRow is tapped, receiving that
     * row's Measurement.
     */
    public interface OnMeasurementClickListener {
        void onMeasurementClick(Measurement measurement);
    }

    /**
     * The view must contain the image, description, time and shared-icon children that the setters
     * look up by id; each setter writes one of them, and the row itself gets the click listener.
     */
    public static void setUpMeasurementRow(final SensorContext sensorContext, final FileManager fileManager, final View view, final Measurement measurement, final OnMeasurementClickListener onMeasurementClickListener) {
        Context context = sensorContext.getContext();
        setMeasurementRowImage(context, fileManager, view, measurement);
        setMeasurementRowDescriptionText(sensorContext, view, measurement);
        setMeasurementRowTimeText(view, measurement);
        setMeasurementRowSharedIcon(view, measurement);
        setMeasurementRowClickListener(view, measurement, onMeasurementClickListener);
    }

    /**
     * A missing stored offset counts as 0 before the time, offset and formatter go to DateUtils.
     */
    public static String formatDate(Measurement measurement, DateTimeFormatter dateTimeFormatter) {
        int offset = 0;
        if (measurement.getMeasuredAtOffset() != null) {
            offset = measurement.getMeasuredAtOffset().intValue();
        }
        return DateUtils.formatDate(measurement.getMeasuredAt(), offset, dateTimeFormatter);
    }

    /**
     * The unit is the user's preferred one for the type; its translated name follows after a space
     * only when the unit says it is shown, whereas the row description always appends it.
     */
    public static String formatNumericValue(SensorContext sensorContext, Number value, MeasurementUnitType measurementUnitType) {
        StringBuilder valueBuilder = new StringBuilder();
        MeasurementUnit measurementUnit = measurementUnitType.getPreferredMeasurementUnit(sensorContext);
        Context context = sensorContext.getContext();
        valueBuilder.append(measurementUnit.display(context, value));
        if (measurementUnit.unitIsShown()) {
            valueBuilder.append(" ").append(measurementUnit.getTranslatedName(context));
        }
        return valueBuilder.toString();
    }

    /**
     * Shows the decoded picture only when the measurement has an image id and the file exists;
     * every other case, including a missing file, falls back to the no-image drawable.
     */
    private static void setMeasurementRowImage(Context context, FileManager fileManager, View view, Measurement measurement) {
        ImageView imageView = view.findViewById(R.id.history_row_measure_image);
        if (measurement.getImageUid() != null) {
            File file = fileManager.getPictureFile(measurement.getImageUid());
            if (file != null && file.exists()) {
                Bitmap bitmap = ImageUtils.decodeLight(file);
                imageView.setImageBitmap(bitmap);
                // Returning here keeps the placeholder from replacing the loaded bitmap.
                return;
            }
        }
        imageView.setImageDrawable(AndroidUtils.getDrawable(context, R.drawable.ic_no_image_black));
    }

    private static void setMeasurementRowDescriptionText(SensorContext sensorContext, View view, Measurement measurement) {
        Context context = sensorContext.getContext();
        StringBuilder builder = new StringBuilder();
        // Builds "wind unit / temperature unit", inserting the separator only when both are
        // present.
        if (measurement.getWind() != null) {
            MeasurementUnit speedUnit = MeasurementUnitType.SPEED.getPreferredMeasurementUnit(sensorContext);
            builder.append(speedUnit.display(context, measurement.getWind()));
            builder.append(" ").append(speedUnit.getTranslatedName(context));
        }
        if (builder.length() > 0 && measurement.getTemperature() != null) {
            builder.append(" / ");
        }
        if (measurement.getTemperature() != null) {
            MeasurementUnit temperatureUnit = MeasurementUnitType.TEMPERATURE.getPreferredMeasurementUnit(sensorContext);
            builder.append(temperatureUnit.display(context, measurement.getTemperature()));
            builder.append(" ").append(temperatureUnit.getTranslatedName(context));
        }
        // With neither value present the builder is empty, so the literal N/A is shown.
        if (builder.length() <= 0) {
            builder.append("N/A");
        }
        TextView textView = view.findViewById(R.id.history_row_measure_description);
        textView.setText(builder.toString());
    }

    private static void setMeasurementRowTimeText(View view, Measurement measurement) {
        TextView textView = view.findViewById(R.id.history_row_measure_time);
        // Goes through formatDate with Joda's medium date-time style, so the measurement's own
        // offset applies.
        textView.setText(formatDate(measurement, DateTimeFormat.mediumDateTime()));
    }

    private static void setMeasurementRowSharedIcon(View view, Measurement measurement) {
        ImageView shareIcon = view.findViewById(R.id.history_row_measure_shared);
        // Visibility is set on every path, so a view hidden here is made visible again if it is
        // later filled for a shared measurement.
        if (!measurement.isShared()) {
            shareIcon.setVisibility(View.GONE);
            return;
        }
        // Synced measurements get the cloud icon, unsynced ones the upload icon.
        shareIcon.setImageDrawable(AndroidUtils.getDrawable(view, measurement.isSynced() ? R.drawable.ic_cloud_black_24dp : R.drawable.ic_cloud_upload_black_24dp));
        // On BL1000 builds synced rows hide the icon, leaving only pending uploads marked; other
        // builds show it for every shared measurement.
        shareIcon.setVisibility(!Application.isBl1000() || !measurement.isSynced() ? View.VISIBLE : View.GONE);
    }

    private static void setMeasurementRowClickListener(View view, Measurement measurement, OnMeasurementClickListener onMeasurementClickListener) {
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener and measurement are captured from the enclosing call, so each row
                // reports its own measurement.
                onMeasurementClickListener.onMeasurementClick(measurement);
            }

        });
    }
}
