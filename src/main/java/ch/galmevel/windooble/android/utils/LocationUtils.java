/*
 * Supports the location permission flow and location dialogs: it checks that both coarse and fine
 * location are granted, asks for both through a fragment, shows a toast when they are missing, and
 * builds two alert dialogs that are shown at once and returned so callers can dismiss them.
 */
package ch.galmevel.windooble.android.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Location;

import org.joda.time.format.DateTimeFormat;

public class LocationUtils {
    private static final String TAG = LocationUtils.class.getSimpleName();

    /**
     * Returns true only when both permissions are granted; one of them alone gives false.
     */
    public static boolean locationIsEnabled(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationEnabled(Fragment fragment, int requestCode) {
        Log.d(TAG, "Location is not enabled; requesting permissions...");
        // The user's answer arrives in the fragment's onRequestPermissionsResult with the same
        // requestCode, which the caller uses to recognise it.
        fragment.requestPermissions(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        }, requestCode);
    }

    public static void notifyLocationRequired(Context context) {
        Toast.makeText(context, R.string.common_location_required, Toast.LENGTH_LONG).show();
    }

    public static AlertDialog showNoLocationDialog(Context context,
                                                   DialogInterface.OnClickListener okListener,
                                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.live_location_dialog_title);
        builder.setMessage(R.string.live_location_dialog_no_location);

        // A no-op listener keeps the OK button present when none is given; pressing it still
        // closes the dialog.
        if (okListener == null)
            okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
        builder.setCancelable(true);
        // Since the dialog is cancelable, this listener handles back presses or touches outside;
        // no listener is set when null.
        if (cancelListener != null)
            builder.setOnCancelListener(cancelListener);
        builder.setPositiveButton(R.string.common_ok, okListener);
        return builder.show();
    }

    /**
     * location must not be null, as its time is formatted in Joda's short date-time style for the
     * default locale and put into the message.
     */
    public static AlertDialog showOutdatedLocationDialog(Context context,
                                                         Location location,
                                                         DialogInterface.OnClickListener okListener,
                                                         DialogInterface.OnClickListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.live_location_dialog_title);
        if (okListener == null)
            okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
        // Unlike the no-location dialog, the second listener here handles clicks on the Cancel
        // button, not dialog cancellation; a no-op default keeps that button shown.
        if (cancelListener == null)
            cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
        builder.setMessage(context.getString(R.string.live_location_dialog_outdated_location,
                DateTimeFormat.shortDateTime().print(location.getTime())));
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.common_cancel, cancelListener);
        builder.setPositiveButton(R.string.common_ok, okListener);
        return builder.show();
    }
}
