/*
 * Help dialog for the temperature chart that shows wind chill and heat index values in two text
 * views taken from the layout the parent inflates. It sets a separate layout as the dialog's
 * custom view and returns -1 as its message resource. TemperatureWindChillPage calls the show
 * methods on every reading. They do nothing before onCreateView has found the views, and they show
 * the not-available string for null text.
 */
package live.chart.help;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.galmevel.windooble.android.R;

public class WindChillHelpFragment extends HelpDialogFragment {
	private TextView windChillValueView;
	private TextView heatIndexValueView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		windChillValueView = view.findViewById(R.id.live_chart_help_wind_chill_value);
		heatIndexValueView = view.findViewById(R.id.live_chart_help_heat_index_value);

		return view;
	}

	@Override
	protected void configureDialog(AlertDialog.Builder dialogBuilder) {
		// The layout is inflated with a null parent, so its root layout parameters are not applied
		// against a container.
		dialogBuilder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_wind_chill_and_heat_index_help, null));
	}

	@Override
	protected int getMessageRes() {
		return -1;
	}

	@Override
	protected int getTitleRes() {
		return R.string.live_chart_help_wind_chill_and_heat_index_title;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_live_chart_help_temperature;
	}

	protected void showHeatIndex(String heatIndexText) {
		if (heatIndexValueView != null) {
			heatIndexValueView.setText(heatIndexText == null ? getString(R.string.common_na) : heatIndexText);
		}
	}

	protected void showWindChill(String windChillText) {
		if (windChillValueView != null) {
			windChillValueView.setText(windChillText == null ? getString(R.string.common_na) : windChillText);
		}
	}
}
