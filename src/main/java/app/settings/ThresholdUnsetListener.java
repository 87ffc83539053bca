package app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.util2.AndroidUtils;

/** Removes the stored wind alert threshold. */
class ThresholdUnsetListener implements DialogInterface.OnClickListener {

	/** The listener that opened the dialog. */
	final ThresholdDialogListener listener;


	/**
	 * Constructs an instance with the given value.
	 *
	 * @param listener
	 *            The listener that opened the dialog.
	 */
	ThresholdUnsetListener(
			final ThresholdDialogListener listener) {
		this.listener = listener;
	}


	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		SharedPreferences.Editor editor =
				AndroidUtils.editPreferences(
						listener.fragment.getContext());
		// Without the key, readers fall back to -1, which every screen here treats as unset.
		editor.remove(
				listener.fragment.getString(
						listener.preferenceId)).apply();

		dialog.dismiss();
		// Recomputed because removing one threshold can clear range errors on the others.
		listener.fragment.updateThresholdSummaries();
	}

}
