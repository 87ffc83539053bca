/*
 * Info page of the tracking details pager. It reads the tracking from its arguments, nests a
 * tracking info fragment in its layout, and offers a button that switches the host's pager to the
 * measurement list. The nested fragment is added on start if the child fragment manager does not
 * already hold one in that container.
 */
package ch.galmevel.windooble.android.ui.tracking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.measurement.MeasurementSession;
import app.ui.TrackingInfoFragment;
import app.util2.AndroidUtils;

import ch.galmevel.windooble.android.R;

/**
 * A fragment that shows tracking details.
 */
public class TrackingDetailsInfoFragment extends Fragment {

	private MeasurementSession tracking;

	private TrackingDetailsActivity getTrackingDetailsActivity() {
		return (TrackingDetailsActivity) getActivity();
	}

	private void showMeasurementList() {
		TrackingDetailsActivity activity = getTrackingDetailsActivity();
		if (activity != null) {
			// Page 0 is the list page in the host's pager adapter; if the fragment is detached,
			// nothing happens.
			activity.showPage(0);
		}
	}

	private void showTrackingInfo() {
		// Only add the fragment once
		FragmentManager fm = getChildFragmentManager();
		// Without this check, every restart would replace the nested fragment with a new one.
		if (fm.findFragmentById(R.id.tracking_info) != null) {
			return;
		}

		Bundle args = new Bundle();
		args.putParcelable(TrackingInfoFragment.ARGUMENT_TRACKING, tracking);
		TrackingInfoFragment trackingInfo = new TrackingInfoFragment();
		trackingInfo.setArguments(args);
		fm.beginTransaction().replace(R.id.tracking_info, trackingInfo).commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// As a retained fragment, it keeps its instance across activity recreation, so this
		// decoding is not repeated then.
		setRetainInstance(true);

		Bundle args = getArguments();
		tracking = AndroidUtils.deserialize(args.getByteArray(TrackingDetailsActivity.EXTRA_MEASUREMENT),
				MeasurementSession.CREATOR);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_tracking_details_info, container, false);

		// Setup list button
		Button listButton = (Button) result.findViewById(R.id.tracking_show_list);
		listButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMeasurementList();
			}
		});

		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		showTrackingInfo();
	}
}
