/*
 * Shows a swipeable set of live chart pages, one per characteristic type passed in the launching
 * intent, and feeds new readings to them. onCreate reads the type list, makes sure exactly one
 * SaveChartFragment exists, and installs ChartPagerAdapter, which creates the page class for each
 * type. Between onStart and onStop a receiver listens for characteristic change events, and
 * onBroadcast passes each reading to every attached LiveChartFragment whose measurement type
 * matches. Pages reach the sensor and location services through the application's measurement
 * service, and null comes back when it is absent.
 */
package ch.galmevel.windooble.android.ui.live;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.ble.CharacteristicManager;
import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.LocationService;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SensorService;
import live.chart.help.HumidityChartFragment;
import live.chart.help.LiveChartFragment;
import live.chart.help.PressureAltitudePage;
import live.chart.help.SaveChartFragment;
import live.chart.help.TemperatureWindChillPage;
import live.chart.help.UvIndexPage;
import live.chart.help.WindPage;

/**
 * Live charts: one page per characteristic of EXTRA_CHARACTERISTICS, opened on
 * EXTRA_SELECTED_CHARACTERISTIC. Each new reading goes to the page of its characteristic; the save
 * menu item is handled by the retained SaveChartFragment.
 */
public class LiveChartsActivity extends AppCompatActivity implements AndroidUtils.AppBroadcastReceiver {

	public static final String EXTRA_SELECTED_CHARACTERISTIC = LiveChartsActivity.class.getName() + ".EXTRA_SELECTED_CHARACTERISTIC";
	public static final String EXTRA_CHARACTERISTICS = LiveChartsActivity.class.getName() + ".EXTRA_CHARACTERISTICS";
	private static final String SAVE_FRAGMENT_TAG = "saveChart";

	private final BroadcastReceiver valueReceiver = AndroidUtils.broadcastReceiver(this);
	private List<CharacteristicType> characteristics;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_charts);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A missing extra becomes an empty list, which gives the pager zero pages instead of
		// failing later in getCount.
		characteristics = (List<CharacteristicType>) getIntent().getSerializableExtra(EXTRA_CHARACTERISTICS);
		if (characteristics == null) {
			characteristics = new ArrayList<>();
		}

		// After recreation the fragment manager restores the existing fragment under this tag, so
		// adding again unconditionally would create duplicates.
		if (getSupportFragmentManager().findFragmentByTag(SAVE_FRAGMENT_TAG) == null) {
			getSupportFragmentManager().beginTransaction().add(new SaveChartFragment(), SAVE_FRAGMENT_TAG).commit();
		}

		ViewPager pager = findViewById(R.id.live_charts_pager);
		pager.setAdapter(new ChartPagerAdapter(getSupportFragmentManager()));
		// indexOf gives -1 when the selected type is missing or not in the list, and the pager
		// then stays on its first page.
		int selected = characteristics.indexOf(getIntent().getSerializableExtra(EXTRA_SELECTED_CHARACTERISTIC));
		// Position 0 is already the default page. On recreation the pager keeps the page the user
		// was on instead of jumping back to the intent's choice.
		if (savedInstanceState == null && selected > 0) {
			pager.setCurrentItem(selected, false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.live_charts, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Finishes this activity rather than starting a parent, so the previous screen reappears
		// as it was.
		finish();
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop means readings are only delivered while the
		// activity is visible.
		AndroidUtils.register(this, valueReceiver, "local.BluetoothCharacteristicManager.EVENT_CHANGED");
	}

	@Override
	protected void onStop() {
		super.onStop();
		AndroidUtils.unregister(this, valueReceiver);
	}

	/** Hands a new reading to the page showing its characteristic. */
	@Override
	public void onBroadcast(Intent intent) {
		// The type is compared with == below. That works because deserialising an enum constant
		// gives back the same instance, and a null type matches nothing unless a page has a null
		// type.
		Object type = intent.getSerializableExtra(CharacteristicManager.EXTRA_CHARACTERISTIC_TYPE);
		CharacteristicValue value = intent.getParcelableExtra(CharacteristicManager.EXTRA_CURRENT_VALUE);
		if (value == null) {
			return;
		}
		// Only fragments currently attached receive the reading, so pages the pager has not
		// created get nothing from this broadcast.
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof LiveChartFragment && ((LiveChartFragment) fragment).getMeasurementType() == type) {
				((LiveChartFragment) fragment).addValue(value);
			}
		}
	}

	public MeasurementService getMeasurementService() {
		return ((Application) getApplication()).getMeasurementService();
	}

	public SensorService getSensorService() {
		MeasurementService measurementService = getMeasurementService();
		// Null when the application has no measurement service, and getLocationService below
		// follows the same rule.
		return measurementService != null ? measurementService.getSensorService() : null;
	}

	public LocationService getLocationService() {
		MeasurementService measurementService = getMeasurementService();
		return measurementService != null ? measurementService.getLocationService() : null;
	}

	/** The readings the sensor service kept for the characteristic, oldest first. */
	public List<CharacteristicValue> getRecentValues(CharacteristicType type) {
		SensorService sensorService = getSensorService();
		CharacteristicManager manager = sensorService != null ? sensorService.getCharacteristicManager(type) : null;
		// Null when the service or a manager for this type is missing, so callers must handle null
		// as well as an empty list.
		return manager != null ? manager.getHistory() : null;
	}

	private class ChartPagerAdapter extends FragmentPagerAdapter {

		ChartPagerAdapter(FragmentManager fragmentManager) {
			// Only the visible page is resumed, and the other created pages are held at started.
			super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem runs only when the fragment manager has no page yet for this position.
			// Restored pages skip it and keep their saved arguments.
			CharacteristicType type = characteristics.get(position);
			LiveChartFragment page;
			switch (type) {
				case TRUE_WIND_SPEED:
					page = new WindPage();
					break;
				case TEMPERATURE:
					page = new TemperatureWindChillPage();
					break;
				case HUMIDITY:
					page = new HumidityChartFragment();
					break;
				case PRESSURE:
					page = new PressureAltitudePage();
					break;
				case UV_INDEX:
					page = new UvIndexPage();
					break;
				default:
					// Types without a chart page, such as TRUE_WIND_DIRECTION, fail here when
					// their position is first shown.
					throw new IllegalArgumentException("No chart page for characteristic " + type);
			}
			Bundle args = new Bundle();
			// Fragment arguments survive recreation, so the page can still read its type
			// afterwards.
			args.putSerializable(LiveChartFragment.MEASURE_TYPE_KEY, type);
			page.setArguments(args);
			return page;
		}

		@Override
		public int getCount() {
			return characteristics.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (characteristics.get(position)) {
				case TRUE_WIND_SPEED:
					return getString(R.string.measurement_wind_label);
				case TEMPERATURE:
					return getString(R.string.measurement_temperature_label);
				case HUMIDITY:
					return getString(R.string.measurement_humidity_label);
				case PRESSURE:
					return getString(R.string.measurement_pressure_label);
				// Every type other than the four listed, UV_INDEX included, gets the UV index
				// title.
				default:
					return getString(R.string.measurement_uv_index_label);
			}
		}
	}
}
