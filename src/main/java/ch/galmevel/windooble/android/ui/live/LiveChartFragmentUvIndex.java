/*
 * Live UV index chart whose value axis is anchored at zero and which hides the average line, with
 * its own help panel.
 */
package ch.galmevel.windooble.android.ui.live;

import android.support.v4.app.Fragment;

public class LiveChartFragmentUvIndex extends AbstractLiveChartFragment {

    private LiveChartHelpUvIndexFragment helpFragment;

    public LiveChartFragmentUvIndex() {
        this.startsAtZero = true;
    }

    @Override
    protected Fragment getHelpFragment() {
        helpFragment = new LiveChartHelpUvIndexFragment();
        return helpFragment;
    }

    @Override
    protected boolean isAverageShown() {
        return false;
    }
}
