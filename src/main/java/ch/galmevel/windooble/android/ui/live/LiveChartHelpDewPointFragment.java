/*
 * Help panel for the dew point chart that shows a dew point text beside the base help content.
 */
package ch.galmevel.windooble.android.ui.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.galmevel.windooble.android.R;

public class LiveChartHelpDewPointFragment extends AbstractLiveChartHelpFragment {

    private TextView dewPointTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content =  super.onCreateView(inflater, container, savedInstanceState);
        // Stays null until onCreateView runs, so setDewPointValue does nothing before the view
        // exists.
        dewPointTextView = (TextView) content.findViewById(R.id.live_chart_help_dew_point_value);
        return content;
    }

    protected void setDewPointValue(String value) {
        if (dewPointTextView != null) {
            // A null value is shown as the common not-available string rather than left blank.
            dewPointTextView.setText(value != null ? value : getString(R.string.common_na));
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_live_chart_help_dew_point;
    }

    @Override
    protected int getHelpTitleResId() {
        return R.string.live_chart_help_dew_point_title;
    }

    @Override
    protected int getHelpMessageResId() {
        return R.string.live_chart_help_dew_point_message;
    }

}
