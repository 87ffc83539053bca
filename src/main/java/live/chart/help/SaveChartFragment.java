/*
 * Exports the current measurement when the save action is chosen from the options menu. saveChart
 * builds a Measurement from the activity's MeasurementService and starts a SharingController. That
 * controller stays in chartExporter until the callback reports completion or cancellation. While
 * an export is running, activity results are forwarded to it. It is also detached in onPause and
 * attached again with the same listener in onResume.
 */
package live.chart.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.ui.live.LiveChartsActivity;

import sharing.SharingController;

/**
 * This Fragment uses setRetainInstance.
 */
public class SaveChartFragment extends Fragment {
	private SharingController chartExporter;
	/**
	 * Both outcomes clear chartExporter, which stops the forwarding of activity results and the
	 * detach and attach steps on pause and resume.
	 */
	private SharingController.SharingCallback exportListener = new SharingController.SharingCallback() {
		@Override
		public void onCompleted() {
			chartExporter = null;
		}

		@Override
		public void onCanceled() {
			chartExporter = null;
		}
	};

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (chartExporter != null) {
			chartExporter.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Keeping the instance keeps chartExporter across activity recreation, so a running export
		// is not lost on a configuration change.
		setRetainInstance(true);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				saveChart();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (chartExporter != null) {
			chartExporter.detachFragment();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (chartExporter != null) {
			chartExporter.attachFragment(this, exportListener);
		}
	}

	public void saveChart() {
		// The cast requires the host to be a LiveChartsActivity. A null activity or service makes
		// the save request do nothing.
		LiveChartsActivity activity = (LiveChartsActivity) getActivity();
		if (activity == null) {
			return;
		}

		MeasurementService measurementService = activity.getMeasurementService();
		if (measurementService == null) {
			return;
		}

		Measurement measurement = measurementService.buildMeasurement();
		// A new save replaces any exporter still held in chartExporter.
		chartExporter = new SharingController(this, measurement, measurementService, exportListener);
		chartExporter.start();
	}
}
