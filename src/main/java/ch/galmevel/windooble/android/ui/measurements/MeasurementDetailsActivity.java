/*
 * Shows one measurement passed in the intent: the user line, the time, the activity icon, an image
 * and an expandable list of values. DetailsAdapter turns the measurement into fixed group codes (0
 * wind, 1 temperature, 2 humidity, 3 pressure, 4 UV index) and derived child codes under them. The
 * list is sized to its full content height after creation and after each expand or collapse. The
 * local image is shown first and, when a remote URI exists, replaced by a download. onCreate
 * builds the adapter, onStart renders the measurement or finishes if none was given, and finish
 * always returns the measurement together with the background fragment's update flag.
 */
package ch.galmevel.windooble.android.ui.measurements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.background.ImageDownloadTask;
import data.DataStore;
import app.fragments.BackgroundTaskFragment;
import app.measurement.ActivityCatalog;
import app.measurement.MeasurementActivity;
import app.measurement.MeasurementType;
import app.util2.AndroidUtils;
import app.util2.BitmapUtils;
import app.util2.MeasurementViews;
import app.util2.StorageHelper;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Measurement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasurementDetailsActivity extends AppCompatActivity {

	/**
	 * Key used both to receive the measurement and to return it in the result.
	 */
	public static final String EXTRA_MEASUREMENT = MeasurementDetailsActivity.class.getName() + ".MEASUREMENT";
	/**
	 * Result key for a boolean taken from the background fragment's wasUpdated.
	 */
	public static final String EXTRA_MEASUREMENT_UPDATED = MeasurementDetailsActivity.class.getName() + ".MEASUREMENT_UPDATED";

	private static final String TAG = MeasurementDetailsActivity.class.getSimpleName();

	private Measurement measurement;
	private TextView userView;
	private TextView timeView;
	private ImageView imageView;
	private ImageView activityIconView;
	private ProgressBar imageProgressBar;
	private ExpandableListView valuesList;
	private DetailsAdapter detailsAdapter;
	private BackgroundTaskFragment backgroundFragment;
	private StorageHelper imageStore;
	private ActivityCatalog measurementRepository;

	private Application getAppInstance() {
		return (Application)getApplication();
	}

	private DataStore getDataStore() {
		return getAppInstance().getEnvironment();
	}

	// Sizes the list to its full content height so it does not scroll on its own
	private void resizeValuesList() {
		// Sums the measured heights of freshly inflated group views, plus child views for expanded
		// groups, plus divider heights as the loop adds them. For example, two collapsed groups of
		// 48 px with a 1 px divider give 48 + 48 + 1 = 97.
		int height = 0;
		for (int i = 0, l = detailsAdapter.getGroupCount(); i < l; i++) {
			final View group = detailsAdapter.getGroupView(i, false, null, valuesList);
			// Each measure uses a new view inflated with no convert view, measured without
			// constraints to get its natural height.
			group.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			height += group.getMeasuredHeight();
			if (valuesList.isGroupExpanded(i))
				for (int j = 0, m = detailsAdapter.getChildrenCount(i); j < m; j++) {
					final View child = detailsAdapter.getChildView(i, j, false, null, valuesList);
					child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					height += child.getMeasuredHeight();
					if (j != 0)
						height += valuesList.getDividerHeight();
				}
			else if (i != 0)
				height += valuesList.getDividerHeight();
		}

		final ViewGroup.LayoutParams params = valuesList.getLayoutParams();
		params.height = height;
		valuesList.setLayoutParams(params);
		valuesList.requestLayout();
	}

	private void showActivityDialog() {
		// The dialog is skipped when the catalog has no activity matching the stored category and
		// name.
		final MeasurementActivity activity = measurementRepository.findActivityByName(measurement.getActivityCategory(), measurement.getActivityName());
		if (activity == null)
			return;

		final View content = getLayoutInflater().inflate(R.layout.dialog_measurement_activity, null);
		((ImageView)content.findViewById(R.id.measurement_activity_icon)).setImageDrawable(AndroidUtils.getDrawable(this, activity.getIconResId()));
		((TextView)content.findViewById(R.id.measurement_activity_description)).setText(activity.getLocalizedName(this) + " (" + activity.getCategory().getLocalizedName(this) + ")");

		new AlertDialog.Builder(this).setTitle(R.string.measurement_details_activity_dialog_title).setView(content).
				setCancelable(true).setPositiveButton(R.string.common_ok, null).show();
	}

	private void showMeasurement() {
		// Resolution order for the user line: notes, for example "Bob", are used as given. If
		// notes are null and the measurement is not flagged, the nickname preference is used. Null
		// or blank text at any stage, for example "  ", becomes the anonymous label.
		String user = measurement.getNotes();
		if (user == null && !measurement.isFlagged())
			user = AndroidUtils.getPreferences(this).getString(getString(R.string.pref_sharing_nickname), null);
		if (user == null || user.trim().isEmpty())
			user = getString(R.string.measurement_details_anonymous);
		userView.setText(getString(R.string.measurement_details_user, user));

		// Formatted with Joda-Time's locale-dependent medium date-time pattern.
		timeView.setText(MeasurementViews.formatTime(measurement, org.joda.time.format.DateTimeFormat.mediumDateTime()));

		final MeasurementActivity activity = measurementRepository.findActivityByName(measurement.getActivityCategory(), measurement.getActivityName());
		if (activity != null) {
			activityIconView.setVisibility(View.VISIBLE);
			activityIconView.setImageDrawable(AndroidUtils.getDrawable(this, activity.getIconResId()));
			activityIconView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showActivityDialog();
				}

			});
		} else {
			// Hides the icon and removes its listener, so an icon state from an earlier onStart
			// does not remain.
			activityIconView.setVisibility(View.GONE);
			activityIconView.setOnClickListener(null);
		}

		boolean hasImage = false;
		if (measurement.getImageUid() != null) {
			final File file = imageStore.findPicture(measurement.getImageUid());
			// A lookup can return null or a path that no longer exists; both count as no local
			// image.
			if (file != null && file.exists()) {
				imageView.setImageBitmap(BitmapUtils.decodeFile(file));
				hasImage = true;
				Log.d(TAG, "Displayed local image " + measurement.getImageUid() + " for measurement " + measurement.getRecordId());
			}
		}

		// The image stays visible only if a local file was decoded; the progress bar appears only
		// while a download runs.
		imageProgressBar.setVisibility(View.GONE);
		if (!hasImage)
			imageView.setVisibility(View.GONE);
		// A download starts whenever a remote URI exists, even after a local image was shown. A
		// null bitmap then hides the image view, including the local picture.
		if (measurement.getImageUri() != null) {
			imageProgressBar.setVisibility(View.VISIBLE);
			final ImageDownloadTask downloadTask = new ImageDownloadTask(measurement) {

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					super.onPostExecute(bitmap);
					imageProgressBar.setVisibility(View.GONE);
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);
					} else
						imageView.setVisibility(View.GONE);
				}

			};
			// showMeasurement runs on every onStart, so the download is started again each time
			// the screen starts.
			downloadTask.execute();
		} else if (!hasImage)
			Log.d(TAG, "No image to display for measurement " + measurement.getApiId() + " (ID " + measurement.getRecordId() + ")");
	}

	@Override
	public boolean onSupportNavigateUp() {
		// When the superclass cannot navigate up, the screen finishes itself; either way the event
		// counts as handled.
		if (!super.onSupportNavigateUp()) {
			setResult(Activity.RESULT_OK);
			finish();
		}
		return true;
	}

	public Measurement getMeasurement() {
		return measurement;
	}

	@Override
	public void finish() {
		final Intent data = new Intent();
		data.putExtra(EXTRA_MEASUREMENT, measurement);
		// RESULT_OK and these extras replace any result set earlier, including the cancel result
		// set in onStart.
		data.putExtra(EXTRA_MEASUREMENT_UPDATED, backgroundFragment != null && backgroundFragment.wasUpdated());
		setResult(Activity.RESULT_OK, data);
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageStore = new StorageHelper(getApplicationContext());
		measurementRepository = new ActivityCatalog(getApplicationContext());
		setContentView(R.layout.activity_measurement_details);

		// Looked up by tag so that an instance already in the fragment manager is reused instead
		// of adding a second one.
		backgroundFragment = (BackgroundTaskFragment)getSupportFragmentManager().findFragmentByTag("MeasurementDetailsBackround");
		if (backgroundFragment == null) {
			backgroundFragment = new BackgroundTaskFragment();
			getSupportFragmentManager().beginTransaction().add(backgroundFragment, "MeasurementDetailsBackround").commit();
		}

		AndroidUtils.setUpActionBar(this, R.string.activity_title_measurement_details);

		userView = (TextView)findViewById(R.id.measurement_user);
		timeView = (TextView)findViewById(R.id.measurement_time);
		imageView = (ImageView)findViewById(R.id.measurement_image);
		activityIconView = (ImageView)findViewById(R.id.measurement_activity_icon);
		imageProgressBar = (ProgressBar)findViewById(R.id.loading_measurement_image);

		// May be null if the extra is missing; the list is then left unset and onStart finishes
		// the screen.
		measurement = getIntent().getParcelableExtra(EXTRA_MEASUREMENT);
		if (measurement != null) {
			valuesList = (ExpandableListView)findViewById(R.id.measurement_values);
			detailsAdapter = new DetailsAdapter(measurement, getDataStore());
			valuesList.setAdapter(detailsAdapter);
			// The list does not scroll on its own; resizeValuesList gives it its full height.
			valuesList.setScrollContainer(false);
			resizeValuesList();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.measurement_details, menu);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (measurement != null)
			showMeasurement();
		else {
			Log.w(TAG, "No measurement given");
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	private class DetailsAdapter extends BaseExpandableListAdapter {

		/**
		 * Shadows the activity field of the same name; all value lookups inside the adapter use
		 * this copy.
		 */
		private Measurement measurement;
		private DataStore dataStore;
		/**
		 * Group codes in display order, so a list position indexes into this list to get a code.
		 */
		private List<Integer> groups;
		/**
		 * Child codes per group code. UV index (4) has no entry, so it reports no children.
		 */
		private Map<Integer, List<Integer>> childrenByGroup;

		public DetailsAdapter(Measurement measurement, DataStore dataStore) {
			this.measurement = measurement;
			this.dataStore = dataStore;
            this.groups = new ArrayList<Integer>(5);
			this.childrenByGroup = new HashMap<Integer, List<Integer>>(5);

			// Groups are added only for values that are present. For example, a measurement with
			// only temperature and humidity gives groups [1, 2]: position 0 is temperature, and
			// its children depend on the two helper checks.
			if (measurement.getWindSpeed() != null) {
				groups.add(0);
				childrenByGroup.put(0, new ArrayList<Integer>(1));
				if (MeasurementViews.hasOrientation(measurement))
					childrenByGroup.get(0).add(0);
			}

			if (measurement.getTemperature() != null) {
				groups.add(1);
				childrenByGroup.put(1, new ArrayList<Integer>(2));
				if (MeasurementViews.hasWindSpeedAndTemperature(measurement))
					childrenByGroup.get(1).add(0);
				if (MeasurementViews.hasTemperatureAndHumidity(measurement))
					childrenByGroup.get(1).add(1);
			}

			if (measurement.getHumidity() != null) {
				groups.add(2);
				childrenByGroup.put(2, new ArrayList<Integer>(1));
				if (MeasurementViews.hasHumidityAndTemperature(measurement))
					childrenByGroup.get(2).add(0);
			}

			if (measurement.getPressure() != null) {
				groups.add(3);
				childrenByGroup.put(3, new ArrayList<Integer>(2));
				if (MeasurementViews.hasPressureAndAltitude(measurement))
					childrenByGroup.get(3).add(0);
				if (measurement.getAltitude() != null)
					childrenByGroup.get(3).add(1);
			}

			if (measurement.getUvIndex() != null)
				groups.add(4);

			// Called before the adapter is attached to any list.
			notifyDataSetChanged();
		}

		/**
		 * Maps a group code and child code to a label; a combination outside the table throws.
		 */
		private String getChildLabel(int group, int child) {
			switch (group) {
				case 0:
					switch (child) {
						case 0:
							return getString(R.string.measurement_wind_direction_label);
					}
					break;
				case 1:
					switch (child) {
						case 0:
							return getString(R.string.measurement_wind_chill_label);
						case 1:
							return getString(R.string.measurement_heat_index_label);
					}
					break;
				case 2:
					switch (child) {
						case 0:
							return getString(R.string.measurement_dew_point_label);
					}
					break;
				case 3:
					switch (child) {
						case 0:
							return getString(R.string.measurement_qnh_label);
						case 1:
							return getString(R.string.measurement_altitude_label);
					}
					break;
			}
			throw new IllegalArgumentException("Unknown child " + child + " for group " + group);
		}

		/**
		 * Wind direction yields a ready-made string, while the other children yield a value and
		 * unit type for formatValue. A missing derived value, such as a null dew point, falls
		 * through to the n/a text.
		 */
		private String getChildValue(int group, int child) {
			String direction = null;
			Double value = null;
			MeasurementType type = null;
			switch (group) {
				case 0:
					switch (child) {
						case 0:
							direction = MeasurementViews.formatWindDirection(MeasurementDetailsActivity.this, measurement.getOrientation(), true);
							break;
					}
					break;
				case 1:
					switch (child) {
						case 0:
							value = measurement.windChill();
							type = MeasurementType.TEMPERATURE;
							break;
						case 1:
							value = measurement.heatIndex();
							type = MeasurementType.TEMPERATURE;
							break;
					}
					break;
				case 2:
					switch (child) {
						case 0:
							value = measurement.getDewPoint();
							type = MeasurementType.TEMPERATURE;
							break;
					}
					break;
				case 3:
					switch (child) {
						case 0:
							value = measurement.seaLevelPressure();
							type = MeasurementType.PRESSURE;
							break;
						case 1:
							value = measurement.getAltitude();
							type = MeasurementType.ALTITUDE;
							break;
					}
					break;
			}
			if ((value == null || type == null) && direction == null)
				return getString(R.string.common_na);

			if (direction != null)
				return direction;
			else return MeasurementViews.formatValue(dataStore, value, type);
		}

		private String getGroupLabel(int group) {
			switch (group) {
				case 0:
					return getString(R.string.measurement_wind_label);
				case 1:
					return getString(R.string.measurement_temperature_label);
				case 2:
					return getString(R.string.measurement_humidity_label);
				case 3:
					return getString(R.string.measurement_pressure_label);
				case 4:
					return getString(R.string.measurement_uv_index_label);
				default:
					throw new IllegalArgumentException("Unknown group " + group);
			}
		}

		/**
		 * Unknown codes return n/a instead of throwing; known groups were added only when their
		 * value was non-null.
		 */
		private String getGroupValue(int group) {
			Number value;
			MeasurementType type;
			switch (group) {
				case 0:
					value = measurement.getWindSpeed();
					type = MeasurementType.SPEED;
					break;
				case 1:
					value = measurement.getTemperature();
					type = MeasurementType.TEMPERATURE;
					break;
				case 2:
					value = measurement.getHumidity();
					type = MeasurementType.HUMIDITY;
					break;
				case 3:
					value = measurement.getPressure();
					type = MeasurementType.PRESSURE;
					break;
				case 4:
					value = measurement.getUvIndex();
					type = MeasurementType.UV_INDEX;
					break;
				default:
					return getString(R.string.common_na);
			}
			return MeasurementViews.formatValue(dataStore, value, type);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Positions are first turned into group codes, then checked against the child lists;
			// bad positions throw instead of returning null.
			final int group = (Integer)getGroup(groupPosition);
			if (!childrenByGroup.containsKey(group))
				throw new IllegalArgumentException("No children available for group " + group + " at position " + groupPosition);
			if (childPosition < 0 || childPosition >= childrenByGroup.get(group).size())
				throw new IllegalArgumentException("No child at position " + childPosition + " for group " + group + " at position " + groupPosition);
			return childrenByGroup.get(group).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are code × 10 plus child position + 1. For example, the second child of
			// temperature (code 1) gives 10 + 1 + 1 = 12, apart from the group id 10. Ids stay
			// unique while a group has fewer than 10 children; here a group has at most two.
			return getGroupId(groupPosition) * 10 + childPosition + 1;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
			if (view == null)
				view = LayoutInflater.from(MeasurementDetailsActivity.this).inflate(R.layout.row_measurement_details_child, null);
			final int group = (Integer)getGroup(groupPosition);
			final int child = (Integer)getChild(groupPosition, childPosition);

			final TextView label = ((TextView)view.findViewById(R.id.measurement_details_value_label));
			label.setText(getChildLabel(group, child));
			final TextView value = ((TextView)view.findViewById(R.id.measurement_details_value));
			value.setText(getChildValue(group, child));

			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			final int group = (Integer)getGroup(groupPosition);
			return childrenByGroup.containsKey(group) ? childrenByGroup.get(group).size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			if (groupPosition < 0 || groupPosition >= groups.size())
				throw new IllegalArgumentException("No group at position " + groupPosition);
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Uses a long literal so the product is computed as a long.
			return (Integer)getGroup(groupPosition) * 10L;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
			if (view == null)
				view = LayoutInflater.from(MeasurementDetailsActivity.this).inflate(R.layout.row_measurement_details_group, null);
			final int group = (Integer)getGroup(groupPosition);

			final TextView label = ((TextView)view.findViewById(R.id.measurement_details_value_label));
			label.setText(getGroupLabel(group));
			final TextView value = ((TextView)view.findViewById(R.id.measurement_details_value));
			value.setText(getGroupValue(group));

			final ImageView expander = ((ImageView)view.findViewById(R.id.measurement_details_value_expand));
			// Alpha 0 hides the expander but keeps its space, so value columns stay aligned across
			// rows.
			if (!childrenByGroup.containsKey(group) || childrenByGroup.get(group).isEmpty())
				expander.setAlpha(0f);
			else {
				expander.setAlpha(1f);
				expander.setImageDrawable(AndroidUtils.getDrawable(MeasurementDetailsActivity.this, isExpanded ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp));
			}

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		/**
		 * Resizing after each collapse and expand keeps the fixed list height equal to the visible
		 * rows.
		 */
		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
			resizeValuesList();
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
			resizeValuesList();
		}

	}

}
