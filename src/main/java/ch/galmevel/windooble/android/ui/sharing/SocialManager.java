/*
 * Builds share intents that send a measurement's values, link and optional image to a chosen
 * social network app, and finds which installed app handles each network. The SocialNetwork
 * settings decide whether an image is needed, whether only a link is sent and how long the text
 * may be. A message is built as start text, then values that fit the length limit, then end text
 * and link. The matching app's activity is started for a result with a request code for each
 * network.
 */
package ch.galmevel.windooble.android.ui.sharing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import android.util.Log;

import ch.galmevel.windooble.android.R;
import app.ble.CharacteristicType;
import app.measurement.MeasurementUnit;
import ch.galmevel.windooble.android.measuring.Measurement;
import data.DataStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SocialManager {
	private static final String TAG = SocialManager.class.getSimpleName();
	/**
	 * The order here is the order in which values appear in the message and the order in which
	 * values are dropped when the length runs short.
	 */
	private static final List<CharacteristicType> SHARED_CHARACTERISTICS = new ArrayList<>(5);

	static {
		SHARED_CHARACTERISTICS.add(CharacteristicType.TRUE_WIND_SPEED);
		SHARED_CHARACTERISTICS.add(CharacteristicType.TEMPERATURE);
		SHARED_CHARACTERISTICS.add(CharacteristicType.HUMIDITY);
		SHARED_CHARACTERISTICS.add(CharacteristicType.PRESSURE);
		SHARED_CHARACTERISTICS.add(CharacteristicType.UV_INDEX);
	}

	private Context context;

	public SocialManager(Context context) {
		// The application context is kept so this object does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * Returns false without starting anything when a required image has no uid, no intent can be
	 * built, or no matching app is installed. On success the intent is sent to that app's activity
	 * alone.
	 */
	public boolean share(Fragment fragment, Measurement measurement, DataStore context, File imageFile, SocialNetwork socialNetwork) {
		if (socialNetwork.isImageRequired() && measurement.getImageUid() == null) {
			return false;
		}

		Intent intent = buildSharingIntent(measurement, context, imageFile, socialNetwork);
		if (intent == null) {
			return false;
		}

		ResolveInfo activityResolution = findSocialNetworkApp(socialNetwork);
		if (activityResolution == null) {
			Log.d(TAG, "No application found to share with " + socialNetwork);
			return false;
		}

		Log.d(TAG, "Found activity " + activityResolution.activityInfo.name + " to share with " + socialNetwork);
		// Setting the class name sends the intent straight to the matched app and skips the system
		// chooser.
		intent.setClassName(activityResolution.activityInfo.packageName, activityResolution.activityInfo.name);
		fragment.startActivityForResult(intent, getRequestCode(socialNetwork));

		return true;
	}

	public boolean isSocialNetworkAvailable(SocialNetwork socialNetwork) {
		ResolveInfo activityResolution = findSocialNetworkApp(socialNetwork);
		return activityResolution != null;
	}

	@SuppressWarnings("WeakerAccess")
	public String getMeasurementValuesMessage(Measurement measurement, DataStore sensorContext, boolean formatted) {
		StringBuilder messageBuilder = new StringBuilder();

		buildMeasurementValuesMessage(measurement, sensorContext, messageBuilder, formatted);

		return messageBuilder.toString();
	}

	private ResolveInfo findSocialNetworkApp(SocialNetwork socialNetwork) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, "Lorem ipsum");
		// The probe's MIME type follows whether the network needs an image, so only apps that
		// accept that kind of share are listed.
		if (socialNetwork.isImageRequired()) {
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("")));
		} else {
			intent.setType("text/plain");
		}

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		// An app matches when its package or activity name contains the lower-cased enum name, so
		// TWITTER matches any name containing "twitter". The first match in the query order is
		// used.
		String socialNetworklc = socialNetwork.name().toLowerCase();
		for (ResolveInfo info : activities) {
			String packagelc = info.activityInfo.packageName.toLowerCase();
			String namelc = info.activityInfo.name.toLowerCase();
			if (packagelc.contains(socialNetworklc) || namelc.contains(socialNetworklc)) {
				return info;
			}
		}

		return null;
	}

	private int getRequestCode(SocialNetwork socialNetwork) {
		switch (socialNetwork) {
			case FACEBOOK:
				return 3;
			case TWITTER:
				return 4;
			case INSTAGRAM:
				return 5;
		}

		// Every current network has a case, so this is reached only if a network is added without
		// a code.
		throw new IllegalArgumentException("No activity request code found for social network " + socialNetwork);
	}

	private Intent buildSharingIntent(Measurement measurement, DataStore context, File imageFile, SocialNetwork socialNetwork) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		// Facebook gets only the measurement link, with no values and no image.
		if (SocialNetwork.FACEBOOK.equals(socialNetwork)) {
			intent.putExtra(Intent.EXTRA_TEXT, getMeasurementLink(measurement));
			return intent;
		}

		if (socialNetwork.isImageSupported() && imageFile != null) {
			if (imageFile.exists()) {
				intent.setType("*/*");
				// The file is exposed through this package's ".fileprovider" authority, and the
				// read-permission flag lets the target app open that URI.
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", imageFile));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			else if(socialNetwork.isImageRequired()) {
				return null;
			}
		}

		// Instagram with an attached image gets just the image with an image type and no text;
		// without an image it gets the text like any other network.
		if (SocialNetwork.INSTAGRAM.equals(socialNetwork) && intent.hasExtra(Intent.EXTRA_STREAM)) {
			intent.setType("image/*");
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, buildSharingMessage(measurement, context, socialNetwork));
		}
		return intent;
	}

	private String buildSharingMessage(Measurement measurement, DataStore context, SocialNetwork socialNetwork) {
		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append(this.context.getString(R.string.share_message_start)).append(" ");

		String link = getMeasurementLink(measurement);
		String endMessage = this.context.getString(R.string.share_message_end);

		// A max length of zero or less means no limit, so every available value is included.
		if (socialNetwork.getMaxMessageLength() <= 0) {
			buildMeasurementValuesMessage(measurement, context, messageBuilder, true);

			return messageBuilder.append(" ").append(endMessage).append(" ").append(link).toString();
		}
		else {
			// When urlLength is set, the link counts as that length, not its real length. The 2
			// covers the spaces before endMessage and before the link. With 140 and 23 and a
			// 15-character end: 140 - 15 - 23 - 2 = 100, which includes the start text.
			int linkLength = socialNetwork.getUrlLength() <= 0 ? link.length() : socialNetwork.getUrlLength();
			int remainingLength = socialNetwork.getMaxMessageLength()
					- endMessage.length() - linkLength - 2;

			buildMeasurementValuesMessage(measurement, context, messageBuilder, true, remainingLength);

			return messageBuilder.append(" ").append(endMessage).append(" ").append(link).toString();
		}
	}

	private String getMeasurementLink(Measurement measurement) {
		// The link is built from the base URL resource and the measurement's API id.
		return context.getString(R.string.base_url) + "/measurements/" + measurement.getApiId() + "?social=true";
	}

	private StringBuilder buildMeasurementValuesMessage(Measurement measurement, DataStore sensorContext,
	                                            StringBuilder messageBuilder, boolean formatted) {
		// A max length of -1 means no length check in addValueToMessage.
		return buildMeasurementValuesMessage(measurement, sensorContext, messageBuilder, formatted, -1);
	}

	private StringBuilder buildMeasurementValuesMessage(Measurement measurement, DataStore sensorContext,
	                                                    StringBuilder messageBuilder, boolean formatted, int maxLength) {
		// added stays true once any value is appended, so each later value is prefixed with a
		// comma.
		boolean added = false;

		for (CharacteristicType characteristicType : SHARED_CHARACTERISTICS) {
			boolean currentValueAdded = addValueToMessage(messageBuilder, measurement, sensorContext,
					characteristicType, added, formatted, maxLength);

			// A value that does not fit is skipped but the loop goes on, so a shorter later value
			// can still be added.
			if (added || currentValueAdded) {
				added = true;
			}
		}

		return messageBuilder;
	}

	private boolean addValueToMessage(StringBuilder messageBuilder, Measurement measurement, DataStore sensorContext,
	                               CharacteristicType characteristicType, boolean valuesAlreadyAdded,
									  boolean formatted, int maxLength) {
		if (!measurement.hasCharacteristicValue(characteristicType)) {
			return false;
		}

		// The unit comes from the characteristic's unit, chosen by the data store, so the same
		// value can be shown in different units.
		MeasurementUnit preferredUnit = characteristicType.getUnit().unitFor(sensorContext);

		String characteristicValue = preferredUnit.format(context, measurement.getCharacteristicValue(characteristicType));
		String unitName = preferredUnit.getLabel(context);

		// Any max length of zero or less turns the check off. Since the builder already holds the
		// start text, the limit counts it too.
		if (maxLength >= 1) {
			// The separator is ", " after an earlier value, " " before the first one, and nothing
			// when unformatted; the extra 1 below is the space between value and unit. With a
			// 30-character builder, "12.5" and "km/h" after another value: 30 + 4 + 4 + 1 + 2 =
			// 41.
			int separatorLength = formatted ? (valuesAlreadyAdded ? 2 : 1) : 0;
			int messageLength = messageBuilder.length() + characteristicValue.length()
					+ unitName.length() + 1 + separatorLength;
			if (messageLength > maxLength) {
				return false;
			}
		}
		if (formatted) {
			if (valuesAlreadyAdded) {
				messageBuilder.append(",");
			}
			messageBuilder.append(" ");
		}

		messageBuilder.append(characteristicValue).append(" ").append(unitName);

		return true;
	}
}
