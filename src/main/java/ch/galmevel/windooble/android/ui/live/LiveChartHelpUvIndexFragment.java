/*
 * Help panel for the UV index chart that adds nothing to the base view and uses a custom layout as
 * its help dialog.
 */
package ch.galmevel.windooble.android.ui.live;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.galmevel.windooble.android.R;

public class LiveChartHelpUvIndexFragment extends AbstractLiveChartHelpFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void buildHelpDialog(AlertDialog.Builder builder) {
        // Inflated with no parent and set as the dialog view; getHelpMessageResId returns -1
        // rather than a string resource id.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_uv_index_help, null);
        builder.setView(view);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_live_chart_help_uv_index;
    }

    @Override
    protected int getHelpTitleResId() {
        return R.string.live_chart_help_uv_index_title;
    }

    @Override
    protected int getHelpMessageResId() {
        return -1;
    }

}
