package data;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import app.ble.GattUuid;
import ch.galmevel.windooble.android.sensor.SensorService;
import app.background.SensorSyncTask;
import app.util2.AndroidUtils;
import app.util2.FingerprintBuilder;
import app.util2.HttpRequester;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a sensor device which we can exchange information with
 */
public class SensorInfo implements Parcelable {
    /**
     * Sorted-key fingerprints and the JSON "properties" object both use these keys, so renaming
     * one changes what is uploaded and forces a fresh upload on the next sync.
     */
    private final static String TAG = SensorInfo.class.getSimpleName();

    // Property constant values
    public static final String PROPERTY_ADDRESS = "btAddress";
    public static final String PROPERTY_MANUFACTURER_NAME_STRING = "btDisManufacturerName";
    public static final String PROPERTY_MODEL_NUMBER_STRING = "btDisModelNumber";
    public static final String PROPERTY_SERIAL_NUMBER_STRING = "btDisSerialNumber";
    public static final String PROPERTY_HARDWARE_REVISION_STRING = "btDisHardwareRevision";
    public static final String PROPERTY_FIRMWARE_REVISION_STRING = "btDisFirmwareRevision";
    public static final String PROPERTY_SOFTWARE_REVISION_STRING = "btDisSoftwareRevision";

    // Preference keys
    private static final String PREF_FINGERPRINT = "prefSensorFingerprint";

    // Pattern used for matching the Galmevel modelNumber
    private static final Pattern GALMEVEL_MODEL_NUMBER_PATTERN = Pattern.compile("^.*Galmevel\\s*BL\\s*(\\d+).*$", Pattern.CASE_INSENSITIVE);

    /**
     * Default type of the sensor
     */
    public static final String DEFAULT_TYPE = "bluetooth";

    /**
     * Parcelable creator
     */
    public static final Creator<SensorInfo> CREATOR = new Creator<SensorInfo>() {
        public SensorInfo createFromParcel(Parcel source) {
            // Reads the fields back in the exact order writeToParcel wrote them.
            return new SensorInfo(source);
        }

        public SensorInfo[] newArray(int size) {
            return new SensorInfo[size];
        }
    };

    /**
     * Type of the sensor
     */
    private String type;

    /**
     * Unique ID of the sensor
     */
    private String id;

    /**
     * Name of the sensor
     */
    private String name;

    /**
     * Battery level
     */
    private Integer batteryLevel;

    /**
     * Custom properties
     */
    private Map<String, String> properties;

    /**
     * Station link of the sensor (id, key and the interval the server gives for it)
     */
    private String linkId;
    private String linkKey;
    private Integer linkInterval;

    /**
     * Every other method assumes properties is non-null, so each instance starts with an empty
     * map.
     */
    public SensorInfo() {
        properties = new HashMap<String, String>();
    }

    /**
     * Field order must match writeToParcel: type, id, name, battery level, then properties and the link fields.
     */
    private SensorInfo(Parcel source) {
        this.type = source.readString();
        this.id = source.readString();
        this.name = source.readString();
        // readValue pairs with writeValue so that a null battery level survives the round trip.
        this.batteryLevel = (Integer) source.readValue(null);
        this.properties = (Map<String, String>) source.readSerializable();
        this.linkId = source.readString();
        this.linkKey = source.readString();
        this.linkInterval = (Integer) source.readValue(null);
    }
    /**
     * Tells whether or not this is a Bluetooth Low Energy BL Galmevel sensor.
     * This is checked using the bluetooth device information service modelNumber property.
     * @return If valid Galmevel modelNumber, the corresponding enum value is returned. Otherwise, null
     */
    public SensorData getGalmevelModelNumber() {
        // Only the device information model number decides the model, so it stays null until
        // setDeviceInformationValues has run.
        String modelNumber = getProperty(PROPERTY_MODEL_NUMBER_STRING);
        if(modelNumber == null) {
            return null;
        } else {
            // The whole string must match, case-insensitively and with optional spaces, so
            // "Galmevel BL 400" and "galmevelbl400" both yield group "400".
            Matcher matcher = GALMEVEL_MODEL_NUMBER_PATTERN.matcher(modelNumber);
            if(!matcher.matches()) {
                return null;
            } else {
                return SensorData.valueOf(Integer.parseInt(matcher.group(1)));
            }
        }
    }

    /**
     * Gets the current firmware version of the sensor
     * @return Firmware version (can be null)
     */
    public String getFirmwareVersion() {
        return getProperty(PROPERTY_FIRMWARE_REVISION_STRING);
    }

    /**
     * Sets the sensor's type, address and name using the provided Bluetooth device.
     * @param context
     * @param device
     * @return Current instance, for chaining
     */
    public SensorInfo setDevice(Context context, BluetoothDevice device) {
        // A null device leaves every field unchanged.
        if(device != null) {
            this.type = DEFAULT_TYPE;
            // The id is the lower-cased address and ends up in the API path; the property keeps
            // the address as the device reported it.
            this.id = device.getAddress().toLowerCase();
            this.name = device.getName();
            this.properties.put(PROPERTY_ADDRESS, device.getAddress());

            // If we couldn't detect a device name, fallback to the last-known device name
            if(this.name == null) {
                // The fallback can still be null if no name was saved under this key.
                this.name = AndroidUtils.getPreferences(context).getString("selectedDeviceName", null);
            }

            // The link saved by SensorService.refreshLinkInterval belongs to the selected device
            SharedPreferences preferences = AndroidUtils.getPreferences(context);
            if(device.getAddress().equals(preferences.getString("selectedDeviceAddress", null))) {
                this.linkId = preferences.getString("selectedDeviceLinkId", null);
                this.linkKey = preferences.getString("selectedDeviceLinkKey", null);
                String interval = preferences.getString("selectedDeviceLinkInterval", null);
                this.linkInterval = interval != null ? Integer.valueOf(interval) : null;
            }
        }
        return this;
    }

    /**
     * Fetches all the standard Bluetooth device information service characteristic values from the
     * sensor service to fill the appropriate properties of the sensor.
     * @param service
     * @return Current instance, for chaining
     */
    public SensorInfo setDeviceInformationValues(SensorService service) {
        // Every type listed for this service must have a case in setBluetoothCharacteristicValue,
        // or the default branch throws.
        for(CharacteristicType characteristicType : CharacteristicType.forService(GattUuid.DEVICE_INFORMATION)) {
            CharacteristicValue characteristicValue = service.getCharacteristicValue(characteristicType);
            // Characteristics without a current value are skipped, so properties from an earlier
            // read are kept.
            if(characteristicValue != null) {
                setBluetoothCharacteristicValue(characteristicType, characteristicValue.getStringValue());
            }
        }

        // Log a line precising whether or not it's an official Galmevel sensor, based on its modelNumber
        SensorData galmevelModel = getGalmevelModelNumber();
        if(galmevelModel != null) {
            Log.d(TAG, "SensorInfo is a Galmevel BL sensor (model: " + galmevelModel.name() + ")");
        } else {
            String modelNumber = getProperty(PROPERTY_MODEL_NUMBER_STRING);
            Log.d(TAG, "SensorInfo is not a Galmevel BL sensor (bluetooth device information service model number: " + modelNumber + ")");
        }

        return this;
    }

    /**
     * Gets the API path for the sensor
     * @return relative path (no host, starts with a slash)
     */
    public String getApiPath() {
        // For example, type "bluetooth" with id "aa:bb:cc:dd:ee:ff" gives
        // "/sensors/bluetooth/aa:bb:cc:dd:ee:ff".
        return "/sensors/" + this.getType() + "/" + this.getId();
    }

    /**
     * Gets a sensor's property
     * @param key
     * @return String
     */
    public String getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Set bluetooth characteristic value
     * @param type
     * @param value
     */
    private void setBluetoothCharacteristicValue(CharacteristicType type, String value) {
        switch(type) {
            case MANUFACTURER_NAME_STRING:
                putProperty(PROPERTY_MANUFACTURER_NAME_STRING, value);
                break;
            case MODEL_NUMBER_STRING:
                putProperty(PROPERTY_MODEL_NUMBER_STRING, value);
                break;
            case SERIAL_NUMBER_STRING:
                putProperty(PROPERTY_SERIAL_NUMBER_STRING, value);
                break;
            case HARDWARE_REVISION_STRING:
                putProperty(PROPERTY_HARDWARE_REVISION_STRING, value);
                break;
            case FIRMWARE_REVISION_STRING:
                putProperty(PROPERTY_FIRMWARE_REVISION_STRING, value);
                break;
            case SOFTWARE_REVISION_STRING:
                putProperty(PROPERTY_SOFTWARE_REVISION_STRING, value);
                break;
            default:
                throw new IllegalArgumentException("Unsupported bluetooth characteristic " + type);
        }
    }

    /**
     * Sets a sensor property
     * @param key
     * @param value
     */
    private void putProperty(String key, String value) {
        // Null or blank values never overwrite a stored property; non-blank values are stored
        // untrimmed.
        if(value != null && !value.trim().isEmpty()) {
            properties.put(key, value);
        }
    }

    /**
     * Synchronizes the sensor with the API, using the last known fingerprint to determine whether or
     * not an upload is necessary.
     * @param context
     */
    public void sync(final Context context) {
        // The fingerprint is taken before the upload starts, so a change made while the upload
        // runs differs from the saved value and triggers another upload on the next sync.
        final String fingerprint = computeFingerprint();
        // One preference key holds the fingerprint for any sensor, so switching sensors changes it
        // and triggers an upload.
        String previousFingerprint = loadPreviousFingerprint(context);
        if(previousFingerprint == null || !previousFingerprint.equals(fingerprint)) {
            Log.d(TAG, "SensorInfo fingerprint has changed; uploading new information to API");
            (new SensorSyncTask(context, this) {
                @Override
                protected void onPostExecute(HttpRequester.HttpResult result) {
                    super.onPostExecute(result);

                    // If the operation was successful, save the current fingerprint
                    if(result != null && result.isSuccess()) {
                        saveFingerprint(context, fingerprint);
                    }
                }
            }).execute();
        }
    }

    /**
     * Computes the sensor's fingerprint, based on its type, id, name and properties
     * @return String representing the fingerprint (hex string)
     */
    private String computeFingerprint() {
        FingerprintBuilder fp = new FingerprintBuilder();
        fp.addPart(this.type);
        fp.addPart(this.id);
        fp.addPart(this.name);
        // Sorting the keys makes the fingerprint independent of HashMap iteration order. The
        // battery level is left out, so its changes never cause an upload.
        for(String key : new TreeSet<String>(properties.keySet())) {
            fp.addPart(key);
            fp.addPart(properties.get(key));
        }

        return fp.computeFingerprint();
    }

    /**
     * Saves a new fingerprint
     * @param context
     * @param fingerprint
     */
    private void saveFingerprint(Context context, String fingerprint) {
        // commit writes synchronously, and here it runs in onPostExecute on the main thread.
        AndroidUtils.editPreferences(context).putString(PREF_FINGERPRINT, fingerprint).commit();
    }

    /**
     * Loads the last used fingerprint
     * @param context
     * @return String representing the fingerprint (hex string), or null if none is saved
     */
    private String loadPreviousFingerprint(Context context) {
        return AndroidUtils.getPreferences(context).getString(PREF_FINGERPRINT, null);
    }

    /**
     * Serializes the sensor in JSON format
     * @return JSONObject
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Type and id are written together or not at all.
            if(this.type != null && this.id != null) {
                json.put("type", this.getType());
                json.put("id", this.getId());
            }
            if(this.name != null) {
                json.put("name", this.name);
            }

            // The "properties" object is left out when the map is empty.
            if(this.properties.size() >= 1) {
                JSONObject propertiesMap = new JSONObject();
                for(String key : this.properties.keySet()) {
                    propertiesMap.put(key, this.properties.get(key));
                }
                json.put("properties", propertiesMap);
            }
        } catch(JSONException e) {
            throw new IllegalArgumentException("Invalid JSON data", e);
        }

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeValue(batteryLevel);
        // The cast holds because properties is always created as a HashMap or read back from one
        // written here.
        dest.writeSerializable((HashMap<String, String>) this.properties);
        dest.writeString(this.linkId);
        dest.writeString(this.linkKey);
        dest.writeValue(this.linkInterval);
    }

    // Getters & setters

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public String getLinkKey() {
        return linkKey;
    }

    public void setLinkKey(String linkKey) {
        this.linkKey = linkKey;
    }

    public Integer getLinkInterval() {
        return linkInterval;
    }

    public void setLinkInterval(Integer linkInterval) {
        this.linkInterval = linkInterval;
    }
}
