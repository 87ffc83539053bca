/*
 * Help dialog for the dew point chart that gives HelpDialogFragment its title, message and layout
 * resources and fills in one value view. The view is looked up only after the parent inflates the
 * layout, so showDewPoint does nothing until onCreateView has run.
 */
package live.chart.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.galmevel.windooble.android.R;

public class DewPointHelpFragment extends HelpDialogFragment {
	private TextView dewPointValueView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		dewPointValueView = view.findViewById(R.id.live_chart_help_dew_point_value);
		return view;
	}

	@Override
	protected int getMessageRes() {
		return R.string.live_chart_help_dew_point_message;
	}

	@Override
	protected int getTitleRes() {
		return R.string.live_chart_help_dew_point_title;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_live_chart_help_dew_point;
	}

	protected void showDewPoint(String dewPointText) {
		if (dewPointValueView != null) {
			// A null text shows the common not-available string instead of leaving the field
			// empty.
			dewPointValueView.setText(dewPointText == null ? getString(R.string.common_na) : dewPointText);
		}
	}
}
