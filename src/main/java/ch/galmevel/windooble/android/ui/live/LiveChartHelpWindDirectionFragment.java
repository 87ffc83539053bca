/*
 * Help panel that shows a wind direction arrow, plus a text label on BL1000 hardware.
 * setWindDirection rotates the arrow with a short animation and, when the label exists, writes the
 * direction name; both steps do nothing until onCreateView has found their views.
 */
package ch.galmevel.windooble.android.ui.live;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.utils.MeasurementUtils;

public class LiveChartHelpWindDirectionFragment extends Fragment {

    private View windDirectionTextViewContainer;
    private TextView windDirectionTextView;

    private ImageView windDirectionImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_live_chart_help_wind_direction, container, false);
        windDirectionTextView = (TextView) content.findViewById(R.id.live_chart_help_wind_direction_value);
        windDirectionTextViewContainer = content.findViewById(R.id.live_chart_help_wind_direction_value_container);
        windDirectionImageView = (ImageView) content.findViewById(R.id.live_chart_help_wind_direction);
        // BL1000 swaps in the wind_direction drawable and keeps the text label; other hardware
        // hides the label container, leaving only the arrow.
        if(Application.isBl1000()) {
            windDirectionImageView.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.wind_direction));
        }
        if (!Application.isBl1000() && windDirectionTextViewContainer != null) {
            windDirectionTextViewContainer.setVisibility(View.GONE);
        }
        return content;
    }

    public void setWindDirection(float windDirection) {
        rotateWindDirectionArrow(windDirection);
        setWindDirectionText(windDirection);
    }

    private void setWindDirectionText(float windDirection) {
        if (windDirectionTextView == null) {
            return;
        }
        // Shifts the value by half a turn before naming it, e.g. 270 becomes 90 and 300 becomes
        // 120.
        windDirection = (windDirection + 180) % 360;
        String directionString = MeasurementUtils.getWindDirectionString(getContext(), windDirection, true);
        windDirectionTextView.setText(directionString);
    }

    private void rotateWindDirectionArrow(float windDirection) {
        if (windDirectionImageView == null) {
            return;
        }
        long duration;
        if(Application.isBl1000()) {
            // Java's % keeps the sign, so 20 becomes -25 here rather than 335, and -70 on the
            // other branch; rotation accepts negative angles. BL1000 uses a 45-degree offset and a
            // slower 750 ms animation, other hardware 90 degrees and 150 ms.
            windDirection = (windDirection - 45) % 360;
            duration = 750;
        } else {
            windDirection = (windDirection - 90) % 360;
            duration = 150;
        }
        windDirectionImageView.animate()
                .setDuration(duration)
                .rotation(windDirection)
                .start();
    }

}
