/*
 * Help dialog for the pressure chart that shows QNH and altitude values in two text views found in
 * the layout the parent inflates. It also sets a separate layout as the dialog's custom view and
 * returns -1 instead of a string resource id as its message. PressureAltitudePage calls the show
 * methods on every reading. They do nothing before onCreateView has found the views, and they
 * replace null text with the not-available string.
 */
package live.chart.help;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.galmevel.windooble.android.R;

public class PressureHelpFragment extends HelpDialogFragment {
	private TextView qnhView;
	private TextView altitudeView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		qnhView = view.findViewById(R.id.live_chart_help_qnh_value);
		altitudeView = view.findViewById(R.id.live_chart_help_altitude_value);

		return view;
	}

	@Override
	protected void configureDialog(AlertDialog.Builder dialogBuilder) {
		// The layout is inflated with a null parent, so its root layout parameters are not
		// resolved against any container.
		dialogBuilder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_qnh_and_altitude_help, null));
	}

	@Override
	protected int getMessageRes() {
		return -1;
	}

	@Override
	protected int getTitleRes() {
		return R.string.live_chart_help_qnh_and_altitude_title;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_live_chart_help_pressure;
	}

	protected void showAltitude(String altitudeText) {
		if (altitudeView != null) {
			altitudeView.setText(altitudeText == null ? getString(R.string.common_na) : altitudeText);
		}
	}

	protected void showQnh(String qnhText) {
		if (qnhView != null) {
			qnhView.setText(qnhText == null ? getString(R.string.common_na) : qnhText);
		}
	}
}
