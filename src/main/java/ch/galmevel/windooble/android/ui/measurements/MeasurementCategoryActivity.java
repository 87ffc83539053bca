/*
 * Lets the user pick a measurement activity from an expandable list, grouped by category, with an
 * optional first group of recent activities. The adapter maps list positions onto the catalog by
 * shifting category indexes by one whenever that recent group exists. onCreate reads the current
 * choice from the launching intent, resolves it against the catalog, expands every group and
 * scrolls to the matching row. A row tap or the menu's no-category action ends the screen through
 * finishWithSelection, which puts the outcome into the result intent.
 */
package ch.galmevel.windooble.android.ui.measurements;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.measurement.ActivityCatalog;
import app.measurement.ActivityCategory;
import app.measurement.MeasurementActivity;
import app.util2.AndroidUtils;

import ch.galmevel.windooble.android.R;

import java.util.List;

public class MeasurementCategoryActivity extends AppCompatActivity {

	private static final String TAG = MeasurementCategoryActivity.class.getSimpleName();
	/**
	 * Result extra key; it is present only when an activity was chosen.
	 */
	public static final String EXTRA_MEASUREMENT_ACTIVITY = MeasurementCategoryActivity.class.getName() + ".EXTRA_MEASUREMENT_ACTIVITY";
	/**
	 * Input extra key for the activity to highlight and scroll to when the screen opens.
	 */
	public static final String EXTRA_SELECTED_MEASUREMENT_ACTIVITY = MeasurementCategoryActivity.class.getName() + ".EXTRA_SELECTED_MEASUREMENT_ACTIVITY";

	private ActivityCatalog measurementRepository;
	/**
	 * Holds the catalog's own instance returned by findActivity, so equals checks against catalog
	 * rows line up.
	 */
	private MeasurementActivity selectedActivity;

	private class CategoryAdapter extends BaseExpandableListAdapter {

		private MeasurementActivity getActivity(int groupPosition, int childPosition) {
			return (MeasurementActivity)getChild(groupPosition, childPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			final List<MeasurementActivity> activities;
			// Position mapping, for example with recent activities present: group 0 is the recent
			// list and group 2 is category index 1; without them, group 2 is category index 2.
			// getChildrenCount and getGroup repeat this same rule and must stay in step with it.
			if (measurementRepository.hasRecentActivities() && groupPosition == 0)
				activities = measurementRepository.getRecentActivities();
			else activities = measurementRepository.hasRecentActivities() ?
					measurementRepository.getCategories().get(groupPosition - 1).getActivities() :
					measurementRepository.getCategories().get(groupPosition).getActivities();
			return activities.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Stable ids come from the base class combining the group and child positions into one
			// long, which matches hasStableIds returning true.
			return getCombinedChildId(groupPosition, childPosition);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
			if (view == null)
				view = LayoutInflater.from(MeasurementCategoryActivity.this).inflate(R.layout.row_measurement_categories_activity, null);
			final MeasurementActivity activity = getActivity(groupPosition, childPosition);
			// Row views are recycled, so the background must be reset to transparent for
			// unselected rows or an old highlight would remain.
			view.setBackgroundColor(activity.equals(selectedActivity) ?
					AndroidUtils.getColor(MeasurementCategoryActivity.this, R.color.measurement_categories_selected_activity) :
					Color.TRANSPARENT);
			((ImageView)view.findViewById(R.id.measurement_categories_activity_icon)).setImageDrawable(AndroidUtils.getDrawable(view, activity.getIconResId()));
			((TextView)view.findViewById(R.id.measurement_categories_activity)).setText(activity.getLocalizedName(view.getContext()));
			// A new listener is set on every bind because a recycled view would otherwise still
			// pick the activity it showed before.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finishWithSelection(activity);
				}

			});
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			final List<MeasurementActivity> activities;
			if (measurementRepository.hasRecentActivities() && groupPosition == 0)
				activities = measurementRepository.getRecentActivities();
			else activities = measurementRepository.hasRecentActivities() ?
					measurementRepository.getCategories().get(groupPosition - 1).getActivities() :
					measurementRepository.getCategories().get(groupPosition).getActivities();
			return activities.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			// The recent group has no category object; getGroupView relies on this null to choose
			// the recent title.
			if (measurementRepository.hasRecentActivities() && groupPosition == 0)
				return null;
			return measurementRepository.hasRecentActivities() ?
					measurementRepository.getCategories().get(groupPosition - 1) :
					measurementRepository.getCategories().get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// One group per category plus one when recent activities exist; onCreate computes the
			// same count to expand every group.
			int count = measurementRepository.getCategories().size();
			if (measurementRepository.hasRecentActivities())
				count++;
			return count;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return getCombinedGroupId(groupPosition);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
			if (view == null)
				view = LayoutInflater.from(MeasurementCategoryActivity.this).inflate(R.layout.row_measurement_categories_category, null);
			final ActivityCategory category = (ActivityCategory)getGroup(groupPosition);
			final TextView title = ((TextView)view.findViewById(R.id.measurement_categories_category));
			// The recent activities group has no category
			if (category == null)
				title.setText(R.string.measurement_activities_recent);
			else title.setText(category.getLocalizedName(view.getContext()));
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child clicks are handled by the row's own click listener instead of list selection.
			return false;
		}

	}

	/**
	 * A null activity means no activity was chosen. The result is RESULT_OK either way, and only
	 * the presence of the extra tells the two cases apart.
	 */
	private void finishWithSelection(MeasurementActivity activity) {
		final Intent data = new Intent();
		if (activity != null) {
			// The chosen activity is recorded as recent before it is returned.
			measurementRepository.addRecentActivity(activity);
			data.putExtra(MeasurementCategoryActivity.EXTRA_MEASUREMENT_ACTIVITY, activity);
			Log.d(TAG, "Measurement activity " + activity.getCategory().getName() + " / " + activity.getName() + " selected");
		} else Log.d(TAG, "No measurement activity selected");
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_measurement_category);

		AndroidUtils.setUpActionBar(this, R.string.activity_title_measurement_activity, false);

		measurementRepository = new ActivityCatalog(this);

		final Intent intent = getIntent();
		if (intent != null) {
			final MeasurementActivity activity = intent.getParcelableExtra(EXTRA_SELECTED_MEASUREMENT_ACTIVITY);
			selectedActivity = measurementRepository.findActivity(activity);
		}

		final ExpandableListView categories = (ExpandableListView)findViewById(R.id.measurement_categories);
		categories.setAdapter(new CategoryAdapter());
		categories.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			// Consumes clicks on expanded groups so they cannot be collapsed
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
				return parent.isGroupExpanded(groupPosition);
			}

		});

		// Every group is expanded here, and the group click listener consumes clicks on expanded
		// groups, so groups stay open.
		int groupCount = measurementRepository.getCategories().size();
		if (measurementRepository.hasRecentActivities())
			groupCount++;
		for (int i = 0; i < groupCount; i++)
			categories.expandGroup(i);

		// -1 marks not found; a selection is applied only when both indexes were set.
		int selectedGroup = -1;
		int selectedChild = -1;
		if (selectedActivity != null) {
			// The recent group is searched first, so an activity listed both there and in its
			// category is selected in the recent group.
			if (measurementRepository.hasRecentActivities()) {
				for (int i = 0, l = measurementRepository.getRecentActivities().size(); i < l; i++)
					if (measurementRepository.getRecentActivities().get(i).equals(selectedActivity)) {
						selectedGroup = 0;
						selectedChild = i;
						break;
					}
			}

			if (selectedGroup < 0 || selectedChild < 0)
				for (int i = 0, l = measurementRepository.getCategories().size(); i < l; i++) {
					final ActivityCategory category = measurementRepository.getCategories().get(i);
					for (int j = 0, m = category.getActivities().size(); j < m; j++)
						if (category.getActivities().get(j).equals(selectedActivity)) {
							// Shifted by one to skip the recent group when it is shown.
							selectedGroup = i + (measurementRepository.hasRecentActivities() ? 1 : 0);
							selectedChild = j;
							break;
						}
					// Leaves the outer loop once the inner loop has found a match.
					if (selectedGroup >= 0 && selectedChild >= 0)
						break;
				}
		}

		if (selectedGroup >= 0 && selectedChild >= 0) {
			Log.d(TAG, "Setting selection to " + selectedActivity.getCategory().getName() + " (" + selectedGroup + ") / " + selectedActivity.getName() + " (" + selectedChild + ")");
			// The true argument expands the group if needed before selecting the child.
			categories.setSelectedChild(selectedGroup, selectedChild, true);
		} else Log.d(TAG, "No selection set");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The no-category menu action returns without an activity extra.
			case R.id.action_no_category:
				finishWithSelection(null);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.measurement_categories, menu);
		return true;
	}

}
