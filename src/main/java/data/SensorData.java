package data;

import ch.galmevel.windooble.android.Application;
import app.ble.CharacteristicType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of objects representing known Galmevel (Baseline) model numbers. Used to determine what
 * parameters can be measured by the sensor and what characteristics are required to retrieve a
 * certain measurement.
 */
public enum SensorData {

	GALMEVEL_BL_300(300),
	GALMEVEL_BL_400(400),
	GALMEVEL_BL_500(500);


	private int number;


	/**
	 * Finds the Galmevel model number enumeration value corresponding to the supplied model number.
	 * @param number the model number to look up
	 * @return the model number entry or {@code null} if not found
	 */
	public static SensorData valueOf(final int number) {
		for (SensorData modelNumber : values()) {
			if (modelNumber.number == number) {
				return modelNumber;
			}
		}
		return null;
	}

	/**
	 * Returns the lowest model number able to sense a parameter.
	 * @param characteristic the bluetooth characteristic whose required model number we want to
	 *                       find out
	 * @return the lowest model number supporting the supplied characteristic, or {@code null} if none
	 */
	public static SensorData requiredFor(final CharacteristicType characteristic) {
		List<SensorData> modelNumberList = Arrays.asList(values());
		Collections.sort(modelNumberList, new Comparator());
		for (SensorData modelNumber : modelNumberList) {
			if (modelNumber.supports(characteristic)) {
				return modelNumber;
			}
		}
		return null;
	}


	SensorData(int number) {
		this.number = number;
	}


	/**
	 * Checks whether a certain sensor characteristic is available in the sensor installment
	 * represented by this model number object.
	 * @param characteristic the characteristic to test
	 * @return {@code true} if available, {@code false} otherwise
	 */
	public boolean supports(final CharacteristicType characteristic) {
		switch (characteristic) {
			case TRUE_WIND_SPEED:
			case TEMPERATURE:
			case HUMIDITY:
				return true;
			case PRESSURE:
				return number >= SensorData.GALMEVEL_BL_400.number;
			case UV_INDEX:
				return number >= SensorData.GALMEVEL_BL_500.number && !Application.isLiteVersion();
			case TRUE_WIND_DIRECTION:
				return Application.isLiteVersion();
			default:
				return false;
		}
	}


	private static class Comparator implements java.util.Comparator<SensorData> {

		@Override
		public int compare(SensorData modelNumber1, SensorData modelNumber2) {
			return modelNumber1.number - modelNumber2.number;
		}

	}

}
