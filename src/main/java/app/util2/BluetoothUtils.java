package app.util2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ch.galmevel.windooble.android.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Common Bluetooth utilities, including
 * - conversion of "bluetooth 16-bit" UUIDs to full UUIDs
 * - status
 */
public abstract class BluetoothUtils {

    private static final String LOG_TAG = BluetoothUtils.class.getSimpleName();

    /**
     * Maps GATT status codes to their constant names for logging; any code not listed falls to the
     * default label, which keeps the raw number.
     */
    public static String statusToString(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            default:
                return "UNKNOWN (status " + status + ")";
        }
    }

    /**
     * Checks whether bluetooth is enabled
     * @param adapter bluetooth adapter
     * @return true if bluetooth is enabled
     */
    public static boolean isBluetoothEnabled(BluetoothAdapter adapter) {
        // A null adapter counts as disabled instead of throwing.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Clears the internal cache and forces a refresh of the services from the
     * remote device.
     * @param bluetoothGatt bluetooth gatt
     */
    public static void refreshGattCache(BluetoothGatt bluetoothGatt) {
        try {
            Log.d(LOG_TAG, "Clearing bluetooth gatt service cache");
            // refresh is looked up by reflection because it is not public BluetoothGatt API.
            // Lookup and call failures are only logged, and the caller keeps the cached services.
            // bluetoothGatt must not be null, since a NullPointerException is not caught.
            Method localMethod = bluetoothGatt.getClass().getMethod("refresh");
            localMethod.invoke(bluetoothGatt);
        } catch (NoSuchMethodException e) {
            Log.w(LOG_TAG, "Could not refresh bluetooth gatt service (private refresh method seems not to be available)", e);
        } catch (InvocationTargetException | IllegalAccessException e) {
            Log.w(LOG_TAG, "Could not refresh bluetooth gatt service", e);
        }
    }

    /**
     * Checks whether bluetooth permissions have been granted.
     */
    public static boolean hasBluetoothPermissions(Context context) {
        // Below Android 12 (S) these runtime permissions do not exist, so the check passes there.
        // From S on, both must be granted; either one alone gives false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S // first OS version requiring these new permissions...
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Shows a "bluetooth is required" toast.
     */
    public static void showBluetoothRequiredToast(Context context) {
        Toast.makeText(context, R.string.common_bluetooth_required, Toast.LENGTH_LONG).show();
    }
    /**
     * Shows a "nearby devices permission is required" toast.
     */
    public static void showNearbyDevicesRequiredToast(Context context) {
        Toast.makeText(context, R.string.common_nearby_devices_required, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts bluetooth activation.
     * @param requestCode request code
     */
    public static void requestEnableBluetooth(Fragment fragment, int requestCode) {
        Log.d(LOG_TAG, "Bluetooth is not enabled; requesting activation...");
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The result comes back to this fragment's onActivityResult with the same requestCode.
        fragment.startActivityForResult(enableBtIntent, requestCode);
    }

    /**
     * Asks for bluetooth permissions.
     * @param requestCode request code
     */
    public static void requestBluetoothPermissions(Fragment fragment, int requestCode) {
        Log.d(LOG_TAG, "Bluetooth is not granted; asking grants...");
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT};
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * Converts regular 16-bit UUID to Bluetooth UUID.
     */
    public static UUID toBluetoothUuid(int reducedUuid) {
        // Fills the short value into the standard Bluetooth base UUID as 8 lowercase hex digits.
        // For example, 0x2A6E gives "00002a6e-0000-1000-8000-00805f9b34fb". Values above 0xFFFF
        // fill the upper digits too.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", reducedUuid));
    }

}
