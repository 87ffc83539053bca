/*
 * Help dialog for the UV index chart with no value views. It supplies title and layout resources,
 * returns -1 instead of a message resource id, and sets a separately inflated UV index layout as
 * the dialog's custom view.
 */
package live.chart.help;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.galmevel.windooble.android.R;

public class UvIndexHelpFragment extends HelpDialogFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void configureDialog(AlertDialog.Builder dialogBuilder) {
		dialogBuilder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_uv_index_help, null));
	}

	@Override
	protected int getMessageRes() {
		return -1;
	}

	@Override
	protected int getTitleRes() {
		return R.string.live_chart_help_uv_index_title;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_live_chart_help_uv_index;
	}
}
