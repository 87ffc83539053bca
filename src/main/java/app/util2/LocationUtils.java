/*
 * Checks and requests the coarse and fine location permissions, shows a toast when location is
 * required, and builds two alert dialogs: one for when no location is available, and one for when
 * the current location is outdated. Both dialog methods display their dialog before returning it
 * and replace missing click listeners with no-op listeners.
 */
package app.util2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.measurement.LocationFix;

import ch.galmevel.windooble.android.R;

/**
 * Common Location utilities.
 */
public abstract class LocationUtils {

    private static final String LOG_TAG = LocationUtils.class.getSimpleName();

    /**
     * Checks whether location permissions have been granted.
     */
    public static boolean hasLocationPermissions(Context context) {
        // Returns true only when both permissions are granted; a grant of coarse location alone
        // gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows a "location is required" toast.
     */
    public static void showLocationRequiredToast(Context context) {
        Toast.makeText(context, R.string.common_location_required, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks for location permissions.
     */
    public static void requestLocationPermissions(Fragment context, int requestCode) {
        Log.d(LOG_TAG, "Location is not enabled; requesting permissions...");
        String [] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        // The outcome is delivered to the fragment's onRequestPermissionsResult together with
        // requestCode.
        context.requestPermissions(permissions, requestCode);
    }

    /**
     * Creates a dialog to inform the user that no location is available.
     */
    public static AlertDialog createLocationDialog(Context context,
                             DialogInterface.OnClickListener onContinue,
                             DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.live_location_dialog_title);
        builder.setMessage(R.string.live_location_dialog_no_location);
        // A no-op listener keeps the OK button visible; pressing it simply dismisses the dialog.
        if (onContinue == null) {
            onContinue = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            };
        }
        builder.setCancelable(true);
        // This dialog has no negative button, so onCancel only covers cancelling by back press or
        // by touching outside the dialog.
        if (onCancel != null) {
            builder.setOnCancelListener(onCancel);
        }
        builder.setPositiveButton(R.string.common_ok, onContinue);
        // show() creates and displays the dialog, so the caller receives one that is already
        // visible.
        return builder.show();
    }

    /**
     * Creates a dialog to inform the user that current location seems too old to be used.
     */
    public static AlertDialog createOutdatedLocationDialog(Context context,
                                    LocationFix outdatedLocation,
                                    DialogInterface.OnClickListener onContinue,
                                    DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.live_location_dialog_title);
        if (onContinue == null) {
            onContinue = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            };
        }
        // Both buttons are always shown, even when the caller passes no listener.
        if (onCancel == null) {
            onCancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            };
        }
        // outdatedLocation must not be null, because its getTime() value is formatted in Joda's
        // short date-time style and inserted into the message.
        builder.setMessage(context.getString(R.string.live_location_dialog_outdated_location,
                org.joda.time.format.DateTimeFormat.shortDateTime().print(outdatedLocation.getTime())));
        // Cancelling by back press dismisses the dialog without calling onCancel, which only runs
        // on the Cancel button.
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.common_cancel, onCancel);
        builder.setPositiveButton(R.string.common_ok, onContinue);
        return builder.show();
    }

}
