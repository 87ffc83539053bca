package app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import app.util2.AndroidUtils;

/**
 * Stores the entered wind alert threshold, or removes it when the input is
 * not a non-negative number.
 */
class ThresholdSetListener implements DialogInterface.OnClickListener {

	/** The listener that opened the dialog. */
	final ThresholdDialogListener listener;

	/** The dialog-embedded floating point number input. */
	final EditText input;


	/**
	 * Constructs an instance with the given values.
	 *
	 * @param listener
	 *            The listener that opened the dialog.
	 *
	 * @param input
	 *            The threshold input field of the dialog.
	 */
	ThresholdSetListener(
			final ThresholdDialogListener listener,
			final EditText input) {
		this.listener = listener;
		this.input = input;
	}


	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Stays -1 when the text is not a number, which leads to removing the key.
		float newThreshold = -1;
		try {
			newThreshold =
					Float.parseFloat(
							input.getText().toString());
		} catch (final NumberFormatException nfe) {}
		SharedPreferences.Editor editor =
				AndroidUtils.editPreferences(
						listener.fragment.getContext());
		// Only values of zero or more are stored: "12.5" is saved, while "", "abc", "-3" and "NaN"
		// remove the key.
		if (newThreshold >= 0)
			editor.putFloat(
					listener.fragment.getString(
							listener.preferenceId),
					newThreshold);
		else
			editor.remove(
					listener.fragment.getString(
							listener.preferenceId));
		editor.apply();

		dialog.dismiss();
		// apply updates the in-memory preferences at once, so the summaries read the new value.
		listener.fragment.updateThresholdSummaries();
	}

}
