/*
 * Help panel for the temperature chart that displays wind chill and heat index texts pushed by the
 * temperature chart fragment, with a custom help dialog view.
 */
package ch.galmevel.windooble.android.ui.live;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.galmevel.windooble.android.R;

public class LiveChartHelpTemperatureFragment extends AbstractLiveChartHelpFragment {

    private TextView windChillTextView;
    private TextView heatIndexTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = super.onCreateView(inflater, container, savedInstanceState);
        // Both views stay null until this runs, so values pushed earlier are dropped.
        windChillTextView = (TextView) content.findViewById(R.id.live_chart_help_wind_chill_value);
        heatIndexTextView = (TextView) content.findViewById(R.id.live_chart_help_heat_index_value);
        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void buildHelpDialog(AlertDialog.Builder builder) {
        // Inflated without a parent and set as the dialog's whole view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_wind_chill_and_heat_index_help, null);
        builder.setView(view);
    }

    protected void setWindChillValue(String value) {
        // A null value is ignored here, so the view keeps its previous text; unlike the dew point
        // and pressure panels, this setter never switches to the not-available string.
        if (windChillTextView != null && value != null) {
            windChillTextView.setText(value != null ? value : getString(R.string.common_na));
        }
    }

    protected void setHeatIndexValue(String value) {
        if (heatIndexTextView != null && value != null) {
            heatIndexTextView.setText(value != null ? value : getString(R.string.common_na));
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_live_chart_help_temperature;
    }

    @Override
    protected int getHelpTitleResId() {
        return R.string.live_chart_help_wind_chill_and_heat_index_title;
    }

    @Override
    protected int getHelpMessageResId() {
        // Returns -1 instead of a string resource id, alongside the custom view from
        // buildHelpDialog.
        return -1;
    }

}
