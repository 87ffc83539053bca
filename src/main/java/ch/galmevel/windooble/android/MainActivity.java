package ch.galmevel.windooble.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.fragments.HistoryFragment;
import app.fragments.MapFragment;
import app.settings.SettingsFragment;
import app.util2.AndroidUtils;

import ch.galmevel.windooble.android.ui.live.LiveFragment;
import ch.galmevel.windooble.android.ui.terms.TermsActivity;

import sensors.SensorsFragment;

/**
 * The main activity. It represents the top-level navigation instance which initially
 * shows the measurement (liveFragment data) tabs.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Maps drawer index to section id. The lite layout omits id 1 (map), so indices differ between
	 * layouts.
	 */
	private int[] sectionIds;
	private NavigationDrawerFragment navigationDrawer;
	private CharSequence title;
	private AlertDialog dialog;
	private BluetoothAdapter bluetoothAdapter;
	
	/**
	 * @return version code of the application, read from the package info.
	 */
	private int getAppVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Could not get package information", e);
		}
		// 0 when the package info is unavailable.
		return 0;
	}
	
	/**
	 * Retrieves the section index for the given section identifier.
	 * @param sectionId section identifier to check for.
	 * @return corresponding section index. Defaults to {@code 0} if the section identifier is unknown to the implementation.
	 */
	private int indexOfSection(final int sectionId) {
		// Unknown ids fall back to index 0, the first drawer entry.
		final int len = sectionIds.length;
		for (int i = 0; i < len; i++) {
			if (sectionIds[i] == sectionId) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Determines whether the tab with the given index contains the specified section.
	 * @param selectedIndex tab index to check.
	 * @param sectionId section identifier to check for.
	 * @return {@code true} if the given section identifier is contained in the identified section.
	 */
	private boolean isSectionEntry(final int selectedIndex, final int sectionId) {
		final int[] sections = sectionIds;
		
		// An index past the end matches nothing.
		return selectedIndex < sections.length && sections[selectedIndex] == sectionId;
	}

	/**
	 * Replace (or add) the current visible view depending on the navigation drawer selection
	 * and updates the title.
	 */
	private void showFragment(final int selectedIndex, final Fragment newFragment, final Fragment previousFragment) {
		// A null fragment only updates the title. This happens when the section is already shown
		// or the map consent dialog is pending.
		if (newFragment != null) {
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (previousFragment == null) {
				transaction
				.add(R.id.container, newFragment);
			} else {
				transaction
				.replace(R.id.container, newFragment);
			}
			transaction.commit();
		}
		updateTitle(selectedIndex);
	}
	
	/**
	 * Activates the sensors section.
	 */
	public void showSensorsSection() {
		// Looked up by id so the right entry is chosen in both the full and lite layouts.
		navigationDrawer.selectItem(indexOfSection(3), null);
	}

	public void setupActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
		actionBar.setTitle(title);
	}
	
	public void showLiveDevice(final BluetoothDevice device) {
		final Bundle args = new Bundle();
		args.putParcelable("BLUETOOTH_DEVICE", device);
		Fragment liveFragment = new LiveFragment();
		liveFragment.setArguments(args);
		navigationDrawer.selectItem(indexOfSection(0), liveFragment);
	}
	
	/**
	 * Updates title and action bar depending on the given position.
	 * @param position action bar position.
	 */
	public void updateTitle(int position) {
		int titleIndex;
		// Checked by id, not position, so titles stay right when the map entry is missing. An
		// unknown position leaves the title unchanged.
		if (isSectionEntry(position, 4)) {
			titleIndex = R.string.section_settings;
		} else if (isSectionEntry(position, 3)) {
			titleIndex = R.string.section_sensors;
		} else if (isSectionEntry(position, 2)) {
			titleIndex = R.string.section_history;
		} else if (isSectionEntry(position, 1)) {
			titleIndex = R.string.section_map;
		} else if (isSectionEntry(position, 0)) {
			titleIndex = R.string.section_live;
		} else {
			return;
		}
		// Only stored here. The action bar picks it up in setupActionBar.
		title = getString(titleIndex);
	}

	@Override
	public void onSectionSelected(final int selectedIndex, Fragment newFragment) {
		final Fragment existingFragment = getSupportFragmentManager().findFragmentById(R.id.container);
		
		// Pops every entry so the new section starts with an empty back stack.
		final int count = getFragmentManager().getBackStackEntryCount();
		for (int i = 0; i < count; i++) {
			getFragmentManager().popBackStack();
		}
		
		if (newFragment == null) {
			// The same fragment type already in the container is kept, so only the title changes.
			if (isSectionEntry(selectedIndex, 0) && !(existingFragment instanceof LiveFragment)) {
				newFragment = new LiveFragment();
				// Try to get the last connected device
				final String prevDevice = AndroidUtils.getPreferences(this).getString("selectedDeviceAddress", null);
				if (prevDevice != null) {
					Bundle args = new Bundle();
					// The stored address must be a valid Bluetooth address, or getRemoteDevice
					// throws.
					args.putParcelable("BLUETOOTH_DEVICE", bluetoothAdapter.getRemoteDevice(prevDevice));
					Log.d(TAG, "Reconnecting to previously known device " + prevDevice);
					newFragment.setArguments(args);
				}
			} else if (isSectionEntry(selectedIndex, 4) && !(existingFragment instanceof SettingsFragment)) {
				newFragment = new SettingsFragment();
			} else if (isSectionEntry(selectedIndex, 3) && !(existingFragment instanceof SensorsFragment)) {
				newFragment = new SensorsFragment();
			} else if (isSectionEntry(selectedIndex, 2) && !(existingFragment instanceof HistoryFragment)) {
				newFragment = new HistoryFragment();
			} else if (isSectionEntry(selectedIndex, 1) && !(existingFragment instanceof MapFragment)) {
				final int versionCode = getAppVersionCode();
				final int consent = AndroidUtils.getPreferences(this).getInt(
						getString(R.string.pref_third_party_consent),
						-1);
				// Consent is stored per version code, and -1 means never given, so each new
				// version asks again. Example: consent 41 with versionCode 42 shows the dialog.
				if (consent < versionCode) {	
					// Only one dialog is shown at a time.
					if (dialog != null) {
						dialog.dismiss();
					}
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.section_map_disclaimer);
					builder.setCancelable(true);
					builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.dialog.dismiss();
							AndroidUtils.editPreferences(MainActivity.this)
							.putInt(getString(R.string.pref_third_party_consent),
									versionCode).apply();
							// The map is shown from here because newFragment stays null on this
							// path, and the showFragment call below only updates the title.
							showFragment(selectedIndex, new MapFragment(), existingFragment);
						}
					});
					dialog = builder.create();
					dialog.show();
				} else {
					newFragment = new MapFragment();
				}
			}
		}
		showFragment(selectedIndex, newFragment, existingFragment);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the terms screen started in onCreate.
		if (1 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				AndroidUtils.editPreferences(this).
				putBoolean("prefTermsAccepted", true).commit();
				// Index 0 is the live section in both layouts.
				navigationDrawer.selectItem(0, null);
			} else {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Application.isLiteVersion()) {
			sectionIds = new int[] { 0, 2, 3, 4 };
		} else {
			sectionIds = new int[] { 0, 1, 2, 3, 4 };
		}
		bluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		setContentView(R.layout.activity_main);
		
		navigationDrawer = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(
				R.id.navigation_drawer);
		
		if (title == null) {
			title = getTitle();
		}

		// Set up the drawer.
		navigationDrawer
				.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		// Until the terms are accepted, no section is selected. Selection happens in
		// onActivityResult.
		if (!AndroidUtils.getPreferences(this).getBoolean("prefTermsAccepted", false)) {
			Intent intent = new Intent(this, TermsActivity.class);
			startActivityForResult(intent, 1);
		} else if (navigationDrawer.getCurrentSelectedPosition() < 0) {
			navigationDrawer.selectItem(0, null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!navigationDrawer.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.global, menu);
			setupActionBar();
			return true;
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissed on pause so the dialog window does not outlive the visible activity.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
