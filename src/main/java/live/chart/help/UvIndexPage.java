package live.chart.help;

import androidx.fragment.app.Fragment;

/**
 * UV index chart page with the y axis starting at zero and the average hidden.
 */
public class UvIndexPage extends LiveChartFragment {
	public UvIndexPage() {
		startAtZero = true;
	}

	@Override
	protected boolean isAverageVisible() {
		return false;
	}

	@Override
	protected Fragment createHelpFragment() {
		return new UvIndexHelpFragment();
	}
}
