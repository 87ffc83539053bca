/*
 * Provides a help button that opens an alert dialog with a title and message from subclasses, and
 * keeps that dialog open across pause and resume. helpShown records whether the dialog should be
 * visible: showHelpDialog sets it, and both the OK button and any other dismissal clear it.
 * onPause closes the dialog but keeps the flag, so onResume can reopen it.
 */
package ch.galmevel.windooble.android.ui.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.galmevel.windooble.android.R;

/**
 * Generic class used to share the code for displaying the informations for each measurement type.
 *
 */
public abstract class AbstractLiveChartHelpFragment extends Fragment {

    private View helpView;
    private AlertDialog dialog;

    private boolean helpShown;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutResId(), container, false);

        // The layout may have no help button, and then the dialog cannot be opened from this view.
        helpView = (View) view.findViewById(R.id.live_chart_help_button);

        if (helpView != null) {
            helpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    showHelpDialog();
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (helpShown) {
            showHelpDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing closes the dialog but keeps helpShown so onResume can show it again.
        final boolean wasShown = helpShown;
        if (dialog != null) {
            // Removing the dismiss listener first stops it from clearing helpShown after the flag
            // is restored below.
            dialog.setOnDismissListener(null);
        }
        hideHelpDialog();
        helpShown = wasShown;
    }

    /**
     * Builds the content of the help dialog; subclasses may override this.
     *
     * @param builder Alert dialog builder
     */
    protected void buildHelpDialog(final AlertDialog.Builder builder) {
        // Subclasses can override this to add more than the message, such as a custom view.
        builder.setMessage(getHelpMessageResId());
    }

    private void showHelpDialog() {
        // Dismiss a dialog that is still shown
        if (dialog != null) {
            // Only one dialog is kept in the field; an older one is dismissed before a new one
            // replaces it.
            dialog.dismiss();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getHelpTitleResId());
        buildHelpDialog(builder);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                hideHelpDialog();
            }
        });
        // Covers back-button and outside-touch dismissals, so a dialog closed that way is not
        // reopened on resume.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                helpShown = false;
            }
        });
        dialog = builder.show();
        helpShown = true;
    }

    private void hideHelpDialog() {
        helpShown = false;
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field lets onPause and showHelpDialog see that no dialog is open.
            dialog = null;
        }
    }

    protected abstract int getHelpMessageResId();

    protected abstract int getHelpTitleResId();

    protected abstract int getLayoutResId();

}
