package ch.galmevel.windooble.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer of {@link MainActivity}: one entry per section (live, map, history, sensors,
 * settings; the lite version has no map). The action bar's home button opens and closes it.
 */
public class NavigationDrawerFragment extends Fragment {
	/**
	 * Implemented by the activity hosting the drawer.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Shows the section of the chosen drawer entry.
		 * @param position index of the drawer entry.
		 * @param fragment fragment to show, or {@code null} to let the activity create the section's fragment.
		 */
		void onSectionSelected(int position, Fragment fragment);
	}

	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	private NavigationDrawerCallbacks callbacks;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private ListView drawerListView;
	private View fragmentContainerView;
	/**
	 * -1 until a section is chosen.
	 */
	private int currentSelectedPosition = -1;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		callbacks = (NavigationDrawerCallbacks) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, -1);
		}
		// The home button reaches the drawer toggle through onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position, null);
			}
		});
		// Same order as MainActivity's section ids.
		final List<String> titles = new ArrayList<String>();
		titles.add(getString(R.string.section_live));
		if (!Application.isLiteVersion()) {
			titles.add(getString(R.string.section_map));
		}
		titles.add(getString(R.string.section_history));
		titles.add(getString(R.string.section_sensors));
		titles.add(getString(R.string.section_settings));
		drawerListView.setAdapter(new ArrayAdapter<String>(inflater.getContext(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1, titles));
		if (currentSelectedPosition >= 0) {
			drawerListView.setItemChecked(currentSelectedPosition, true);
		}
		return drawerListView;
	}

	/**
	 * Connects this fragment to the drawer layout and the action bar's home button.
	 * @param fragmentId id of this fragment in the activity's layout.
	 * @param drawerLayout the layout holding the drawer.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		fragmentContainerView = requireActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
		drawerToggle = new ActionBarDrawerToggle(requireActivity(), drawerLayout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// MainActivity shows its menu only while the drawer is closed.
				requireActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				requireActivity().invalidateOptionsMenu();
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
		// A recreated activity keeps its section: only the title is set again.
		if (currentSelectedPosition >= 0) {
			selectItem(currentSelectedPosition, null);
		}
	}

	/**
	 * Checks the entry, closes the drawer and lets the activity show the section.
	 * @param position index of the drawer entry.
	 * @param fragment fragment to show, or {@code null} to let the activity create it.
	 */
	public void selectItem(int position, Fragment fragment) {
		currentSelectedPosition = position;
		if (drawerListView != null) {
			drawerListView.setItemChecked(position, true);
		}
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(fragmentContainerView);
		}
		if (callbacks != null) {
			callbacks.onSectionSelected(position, fragment);
		}
		// The activity applies the new title when it builds its menu.
		requireActivity().invalidateOptionsMenu();
	}

	/**
	 * @return index of the chosen drawer entry, -1 until a section is chosen.
	 */
	public int getCurrentSelectedPosition() {
		return currentSelectedPosition;
	}

	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles android.R.id.home: opens or closes the drawer.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
	}
}
