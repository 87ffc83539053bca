/*
 * Help panel for the pressure chart that shows QNH and altitude texts and supplies a custom view
 * for its help dialog.
 */
package ch.galmevel.windooble.android.ui.live;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.galmevel.windooble.android.R;

public class LiveChartHelpPressureFragment extends AbstractLiveChartHelpFragment {

    private TextView qnhTextView;
    private TextView altitudeTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = super.onCreateView(inflater, container, savedInstanceState);
        // Both text views stay null until this runs; the setters below check for that and
        // otherwise do nothing.
        qnhTextView = (TextView) content.findViewById(R.id.live_chart_help_qnh_value);
        altitudeTextView = (TextView) content.findViewById(R.id.live_chart_help_altitude_value);
        return content;
    }

    @Override
    protected void buildHelpDialog(AlertDialog.Builder builder) {
        // Inflated with no parent, then handed to the builder as the whole dialog view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_qnh_and_altitude_help, null);
        builder.setView(view);
    }

    protected void setQnhValue(String value) {
        if (qnhTextView != null) {
            // Null is replaced by the common not-available string, so an unknown QNH or altitude
            // shows a placeholder instead of stale text.
            qnhTextView.setText(value != null ? value : getString(R.string.common_na));
        }
    }

    protected void setAltitudeValue(String value) {
        if (altitudeTextView != null) {
            altitudeTextView.setText(value != null ? value : getString(R.string.common_na));
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_live_chart_help_pressure;
    }

    @Override
    protected int getHelpTitleResId() {
        return R.string.live_chart_help_qnh_and_altitude_title;
    }

    @Override
    protected int getHelpMessageResId() {
        // Returns -1 instead of a string resource id; this panel's explanation is the view set in
        // buildHelpDialog.
        return -1;
    }

}
