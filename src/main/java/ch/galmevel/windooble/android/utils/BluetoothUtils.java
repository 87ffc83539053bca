/*
 * Gathers stateless Bluetooth helpers: checking and requesting adapter activation, telling the
 * user Bluetooth is required, naming GATT status codes for logs, clearing a GATT connection's
 * service cache through reflection, and expanding a short code into a full UUID.
 */
package ch.galmevel.windooble.android.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import ch.galmevel.windooble.android.R;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/**
 * This class contains utility methods for bluetooth, e.g. to ensure that bluetooth is enabled.
 */
public final class BluetoothUtils {

    private static final String TAG = BluetoothUtils.class.getSimpleName();

    /**
     * A null adapter counts as disabled rather than throwing.
     */
    public static boolean bluetoothIsEnabled(BluetoothAdapter bluetoothAdapter) {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * This only starts the system prompt; the user's answer arrives in the fragment's
     * onActivityResult under the given request code.
     */
    public static void requestBluetoothActivation(Fragment fragment, int requestCode) {
        Log.d(TAG, "Bluetooth is not enabled; requesting activation...");
        Intent bluetoothEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        fragment.startActivityForResult(bluetoothEnableIntent, requestCode);
    }

    public static void notifyBluetoothRequired(Context context) {
        Toast.makeText(context, R.string.common_bluetooth_required, Toast.LENGTH_LONG).show();
    }

    /**
     * Codes missing from the switch still yield a string carrying the number, e.g. 8 gives
     * "UNKNOWN (status 8)".
     */
    public static String bluetoothGattStatusToString(int status){
        switch(status) {
            case 0x0000:
                return "GATT_SUCCESS";
            case 0x0002:
                return "GATT_READ_NOT_PERMITTED";
            case 0x0003:
                return "GATT_WRITE_NOT_PERMITTED";
            case 0x0005:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case 0x0006:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case 0x000d:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 0x0007:
                return "GATT_INVALID_OFFSET";
            case 0x000f:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case 0x0101:
                return "GATT_FAILURE";
            case 0x008F:
                return "GATT_CONNECTION_CONGESTED";
            default:
                return ("UNKNOWN (status " + status + ")");
        }
    }

    /**
     * Looks up a public no-argument method named refresh by reflection. A failed lookup or call is
     * logged as a warning and swallowed, but a null argument still throws NullPointerException.
     */
    public static void clearBluetoothCache(BluetoothGatt bluetoothGatt) {
        try {
            Log.d(TAG, "Clearing bluetooth gatt service cache");
            bluetoothGatt.getClass().getMethod("refresh").invoke(bluetoothGatt);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "Could not refresh bluetooth gatt service (private refresh method seems not to be available)", e);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Could not refresh bluetooth gatt service", e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Could not refresh bluetooth gatt service", e);
        }
    }

    /**
     * The code fills the first eight hex digits, zero-padded and lowercase, and the rest stays
     * fixed, e.g. 0x180F gives 0000180f-0000-1000-8000-00805f9b34fb.
     */
    public static UUID uuidFromShortCode(int code) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", code));
    }

}
