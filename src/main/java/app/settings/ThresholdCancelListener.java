package app.settings;

import android.content.DialogInterface;

/**
 * Cancels the wind alert threshold dialog.
 */
class ThresholdCancelListener implements DialogInterface.OnClickListener {

	/** The listener that opened the dialog. */
	final ThresholdDialogListener listener;


	/**
	 * Constructs an instance with the given value.
	 *
	 * @param listener
	 *            The listener that opened the dialog.
	 */
	ThresholdCancelListener(
			final ThresholdDialogListener listener) {
		this.listener = listener;
	}


	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Closes without touching preferences, so the stored threshold and all summaries stay as
		// they were.
		dialog.cancel();
	};

}
