/*
 * Shows a help dialog when the layout's help button is tapped, with the title and message taken
 * from subclass resources. dialogShowing records whether the dialog should be open. onPause closes
 * the dialog but keeps that flag, so onResume builds the dialog again and the help stays visible
 * across a pause.
 */
package live.chart.help;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ch.galmevel.windooble.android.R;

public abstract class HelpDialogFragment extends Fragment {
    private AlertDialog dialog;
    private boolean dialogShowing;

    private void dismissDialog() {
        this.dialogShowing = false;
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    private void showDialog() {
        // Dismissing any earlier dialog first keeps at most one open.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getTitleRes());
        configureDialog(builder);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                HelpDialogFragment.this.dismissDialog();
            }
        });
        // Closing the current dialog by any route, not only the OK button, clears the flag.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // The identity check ignores the dismissal of a dialog that has already been
                // replaced or released, since this.dialog then holds the newer dialog or null.
                if (HelpDialogFragment.this.dialog == dialog) {
                    HelpDialogFragment.this.dialogShowing = false;
                }
            }
        });
        this.dialog = builder.show();
        this.dialogShowing = true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);
        View helpButton = view.findViewById(R.id.live_chart_help_button);
        if (helpButton != null) {
            helpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    HelpDialogFragment.this.showDialog();
                }
            });
        }
        return view;
    }

    public void onPause() {
        super.onPause();
        // dismissDialog clears the flag, so its value is saved and restored here to let onResume
        // reopen the dialog.
        boolean showing = this.dialogShowing;
        dismissDialog();
        this.dialogShowing = showing;
    }

    public void onResume() {
        super.onResume();
        if (this.dialogShowing) {
            showDialog();
        }
    }

    /**
     * Subclasses override this to show other content instead of the message; the title and the OK
     * button are set whatever this does.
     */
    protected void configureDialog(AlertDialog.Builder builder) {
        builder.setMessage(getMessageRes());
    }

    protected abstract int getMessageRes();

    protected abstract int getTitleRes();

    protected abstract int getLayoutRes();
}
