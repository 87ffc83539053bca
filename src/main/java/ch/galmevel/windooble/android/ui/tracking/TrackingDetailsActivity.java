/*
 * Shows one tracking, passed as serialized bytes in the launch intent, in a two-page pager: a
 * measurement list and a tracking info page. The options menu offers a share action. Measurement
 * state lives in a retained, view-less background fragment that is found by tag or added on first
 * creation; pages reach it through addListener and removeListener. The share item is enabled only
 * once measurements are loaded and the measurement service is ready, and both events invalidate
 * the menu. Sharing asks for confirmation and then hands over to the background fragment.
 */
package ch.galmevel.windooble.android.ui.tracking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.measurement.MeasurementSession;
import app.ui.BaseMeasuringActivity;
import app.util2.AndroidUtils;
import app.util2.TrackingUtils;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;

import java.util.List;

/**
 * An activity showing tracking details.
 *
 */
public class TrackingDetailsActivity extends BaseMeasuringActivity implements TrackingBackgroundFragment.MeasurementsListener {

	private static final String TAG = TrackingDetailsActivity.class.getSimpleName();

	public static final String EXTRA_MEASUREMENT = TrackingDetailsActivity.class.getName() + ".MEASUREMENT";

	private TrackingBackgroundFragment backgroundFragment;
	private ViewPager pager;

	private MeasurementSession tracking;

	/**
	 * Creates a new page fragment for each position and gives it the tracking, serialized into its
	 * arguments under EXTRA_MEASUREMENT. Position 0 is the list and 1 is the info page; any other
	 * position throws.
	 */
	public class TrackingDetailsPagerAdapter extends FragmentPagerAdapter {

		public TrackingDetailsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return TrackingDetailsActivity.this.getString(R.string.tracking_details_list);
				case 1:
					return TrackingDetailsActivity.this.getString(R.string.tracking_details_info);
				default:
					throw new IllegalArgumentException("There should be no tracking details fragment at position " + position);
			}
		}

		@Override
		public Fragment getItem(int i) {
			if (i < 0 || i > 1) {
				throw new IllegalArgumentException("There should be no tracking details fragment at position " + i);
			}
			Fragment result;
			switch (i) {
				case 0:
					result = new TrackingDetailsFragment();
					break;
				case 1:
					result = new TrackingDetailsInfoFragment();
					break;
				default:
					throw new IllegalArgumentException("There should be no tracking details fragment at position " + i);
			}
			final Bundle fragmentArguments = new Bundle();
			fragmentArguments.putByteArray(TrackingDetailsActivity.EXTRA_MEASUREMENT, AndroidUtils.serialize(tracking));
			result.setArguments(fragmentArguments);
			return result;
		}
	}

	private Application getApp2() {
		return (Application) getApplication();
	}

	/**
	 * Opening on page 1 shows the info page first; the list page sits to its left.
	 */
	private void setupPager() {
		TrackingDetailsPagerAdapter adapter = new TrackingDetailsPagerAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		// Show tracking info page
		pager.setCurrentItem(1);
	}

	private void showShareDialog() {

		// The order of checks sets the message. If every measurement is shared and synced, the
		// synced toast appears. If all are shared but not all synced, the shared toast appears.
		// Otherwise the dialog opens. An empty list counts as fully shared and synced.
		if (backgroundFragment.allMeasurementsShared() && backgroundFragment.allMeasurementsSynced()) {
			Toast.makeText(this, R.string.tracking_details_measurements_already_synced, Toast.LENGTH_LONG).show();
			return;
		}
		if (backgroundFragment.allMeasurementsShared()) {
			Toast.makeText(this, R.string.tracking_details_measurements_already_shared, Toast.LENGTH_LONG).show();
			return;
		}

		// The count covers all loaded measurements, including ones already shared. With 1
		// measurement the singular string is used; with 4, the plural string is formatted with 4.
		final int count = backgroundFragment.getMeasurements().size();
		String message = count == 1 ? getString(R.string.tracking_details_sharing_measurements_dialog_message_one) : getString(R.string.tracking_details_sharing_measurements_dialog_message,
				count);

		new AlertDialog.Builder(this).setTitle(R.string.tracking_details_sharing_measurements_dialog_title).setMessage(message)
				.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String sharedMessage = count == 1 ? getString(R.string.tracking_details_measurements_sharing_one) : getString(R.string.tracking_details_measurements_sharing, count);
						Toast.makeText(TrackingDetailsActivity.this, sharedMessage, Toast.LENGTH_SHORT).show();
						backgroundFragment.shareMeasurements();
					}
				}).setNegativeButton(R.string.common_no, null).setCancelable(true).show();
	}

	private void addBackgroundFragment() {
		// After the activity is recreated, the retained fragment is found under this tag and
		// reused with its loaded list; a new one is added only when none exists.
		backgroundFragment = (TrackingBackgroundFragment) getSupportFragmentManager().findFragmentByTag("TrackingDetailsBackground");
		if (backgroundFragment != null) {
			return;
		}
		Bundle args = new Bundle();
		args.putParcelable(TrackingBackgroundFragment.EXTRA_TRACKING, tracking);
		backgroundFragment = new TrackingBackgroundFragment();
		backgroundFragment.setArguments(args);

		// Add fragment to the support fragment manager
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().add(backgroundFragment, "TrackingDetailsBackground").commit();
	}

	@Override
	public boolean onSupportNavigateUp() {
		if (!super.onSupportNavigateUp()) {
			setResult(RESULT_OK);
			finish();
		}
		return true;
	}

	@Override
	protected MeasurementService getMeasurementService() {
		return getApp2().getMeasurementService();
	}

	@Override
	public void onMeasurementsLoaded(List measurements) {
		invalidateOptionsMenu();
	}

	/**
	 * Needs backgroundFragment, which onCreate sets; the removeListener method below has the same
	 * need.
	 */
	public void addListener(TrackingBackgroundFragment.MeasurementsListener listener) {
		backgroundFragment.addListener(listener);
	}

	@Override
	public void onMeasurementServiceReady(MeasurementService measurementService) {
		invalidateOptionsMenu();
	}

	protected void showPage(int index) {
		pager.setCurrentItem(index);
	}

	public void removeListener(TrackingBackgroundFragment.MeasurementsListener listener) {
		backgroundFragment.removeListener(listener);
	}

	@Override
	public void onMeasurementsChanged(List measurements) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent launchIntent = getIntent();
		// When deserialization gives no tracking, the activity finishes with RESULT_CANCELED
		// before any layout or fragment is set up.
		tracking = AndroidUtils.deserialize(launchIntent.getByteArrayExtra(EXTRA_MEASUREMENT),
				MeasurementSession.CREATOR);
		if (tracking == null) {
			Log.w(TAG, "No tracking given");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		setContentView(R.layout.activity_tracking_details);
		AndroidUtils.setUpActionBar(this,
				getString(R.string.tracking_details_title, TrackingUtils.formatStartDetailed(tracking,
						org.joda.time.format.DateTimeFormat.shortDate(), false)));

		setupPager();
		addBackgroundFragment();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tracking_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_share:
				showShareDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem share = menu.findItem(R.id.action_share);
		share.setVisible(!Application.isLiteVersion());
		// The item is visible unless this is the lite version. It is enabled only when the
		// background fragment exists and has loaded, the measurement service is available, and
		// this is not the lite version. onMeasurementsLoaded and onMeasurementServiceReady call
		// invalidateOptionsMenu so this check runs again.
		share.setEnabled(backgroundFragment != null && backgroundFragment.isLoaded() && getMeasurementService() != null && !Application.isLiteVersion());
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while started, so service-ready callbacks are expected between onStart
		// and onStop.
		getApp2().addServiceReadyListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getApp2().removeServiceReadyListener(this);
	}
}
