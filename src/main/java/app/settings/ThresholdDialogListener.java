package app.settings;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.preference.Preference;

import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.R;

/** Click listener that opens the dialog for configuring a wind alert threshold. */
class ThresholdDialogListener implements Preference.OnPreferenceClickListener {

	/** The fragment that owns the threshold preference. */
	final SettingsFragment fragment;

	/** The string resource ID of the threshold preference key. */
	final int preferenceId;


	/**
	 * Constructs an instance with its fields.
	 *
	 * @param fragment
	 *            The fragment that owns the threshold preference.
	 * @param preferenceId
	 *            The string resource ID of the threshold preference key.
	 */
	ThresholdDialogListener (
			final SettingsFragment fragment,
			final int preferenceId) {
		this.fragment = fragment;
		this.preferenceId = preferenceId;
	}


	/**
	 * Builds and shows a new dialog on every click; returning true marks the click as handled.
	 */
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		final AlertDialog.Builder builder =
				new AlertDialog.Builder(fragment.getContext());
		builder.setTitle(fragment.getThresholdLabelId(preferenceId));

		final LayoutInflater inflater =
				fragment.getActivity().getLayoutInflater();
		// Inflated without a parent; the dialog hosts it through setView.
		View dialog = inflater.inflate(
				R.layout.dialog_configure_wind_alert_threshold,
				null);
		final EditText input = dialog.findViewById(R.id.wind_alert_threshold_value);
		final float currentThreshold =
				AndroidUtils.getPreferences(
						fragment.getContext()).getFloat(
								fragment.getString(
										preferenceId),
								-1f);
		// Shows the stored value, or an empty field when the key is unset and reads back as -1.
		input.setText(
				currentThreshold >= 0
				? Float.toString(
						currentThreshold)
				: "");
		builder.setView(
				dialog);

		// Set stores the entry, Unset removes the key, and the neutral button only closes the
		// dialog.
		builder.setPositiveButton(
				R.string.pref_alerts_wind_threshold_dialog_set,
				new ThresholdSetListener(
						this,
						input));

		builder.setNegativeButton(
				R.string.pref_alerts_wind_threshold_dialog_unset,
				new ThresholdUnsetListener(
						this));

		builder.setNeutralButton(
				R.string.common_cancel,
				new ThresholdCancelListener(
						this));

		builder.show();
		return true;
	};

}
