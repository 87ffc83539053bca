package app.util2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ch.galmevel.windooble.android.R;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * Provides some helper functions related to storage.
 */
public class StorageHelper {

    private static final String LOG_TAG = StorageHelper.class.getSimpleName();

    private Context context;

    public StorageHelper(Context context) {
        // Keeps the application context so the helper never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Creates only the parent directory, never the file itself, and returns the same file. An
     * existing parent counts as success.
     */
    private File ensureParentDirs(File file) {
        if (file != null && file.getParentFile() != null
                && (file.getParentFile().exists() || file.getParentFile().mkdirs())) {
            return file;
        }
        throw new IllegalStateException("Could not create parent directories for " + file.getAbsolutePath());
    }

    /**
     * Generates a file name for saving pictures. Makes sure no conflict occurs.
     */
    private String generateFileName() {
        // The random UUID alone makes clashes improbable; the millisecond timestamp adds creation
        // order to the name.
        return UUID.randomUUID().toString() + "-"
                + new Date().getTime();
    }

    private static String[] storagePermissions() {
        // The request and the check both use this list, so they always agree for the running API
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // As of Android 13
            return  new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES
            };
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Up to Android 10
            return new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else {
            // Android 11 to Android 12 included
            return new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
    }

    private File picturesDirectory() {
        File picturesDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Returns null when the platform gives no public pictures directory; callers must handle
        // that.
        return picturesDir == null ? null : new File(picturesDir, "Galmevel BL");
    }

    /**
     * Shows a "storage is required" toast.
     */
    public static void showStorageRequiredToast(Context parent) {
        Toast.makeText(parent, R.string.common_storage_required, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts storage permission request activity.
     */
    public static void requestStoragePermissions(Fragment parent, int code) {
        Log.d(LOG_TAG, "Storage access is not enabled; requesting permissions...");
        String[] permissions = storagePermissions();
        parent.requestPermissions(permissions, code);
    }

    public static boolean hasStoragePermissions(Context parent) {
        boolean hasPermission = true;
        for (String permission : storagePermissions()) {
            // Every permission must be granted. The loop still checks all of them but cannot turn
            // back to true.
            hasPermission &= ContextCompat.checkSelfPermission(parent, permission)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermission;
    }

    /**
     * Given a file, returns the file name without extension.
     */
    public static String getFileNameWithoutExtension(File file) {
        // Strips only the last extension: "a.b.png" gives "a.b", a name with no dot is unchanged,
        // and ".nomedia" gives "".
        return file.getName().replaceFirst("\\.[^\\.]+$", "");
    }

    /**
     * Finds and returns a picture based on its generated name.
     * @param fileName name of the file to find, excluding extension
     */
    public File findPicture(String fileName) {
        File pictureFile;

        // First lookup in the public pictures directory
        File picturesDir = picturesDirectory();
        if (picturesDir != null) {
            // createPictureFile names files with this same ".png" suffix, so a name from
            // generateFileName is found here.
            pictureFile = new File(picturesDir, fileName + "." + "png");
            if (pictureFile.exists()) {
                return pictureFile;
            }
        }

        // Then lookup in the app specific directory (no extension)
        File appDir = context.getExternalFilesDir("pictures");
        // getExternalFilesDir returns null when shared storage is unavailable, so this lookup is
        // skipped.
        if (appDir != null) {
            pictureFile = new File(appDir, fileName);
            if (pictureFile.exists()) {
                return pictureFile;
            }
        }

        return null;
    }

    /**
     * Returns the file in the app cache where the upgrade firmware is downloaded.
     */
    public File getFirmwareCacheFile() {
        File cacheDir = context.getExternalCacheDir(); // in app data
        return cacheDir == null ? null : ensureParentDirs(new File(cacheDir, "firmware_upgrade"));
    }

    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates a new file (with empty content) for saving a picture. Does not save it.
     *
     * The app must have already received permissions to read external storage.
     */
    public File createPictureFile() {
        File picturesDir = picturesDirectory();
        // Creates the pictures folder if needed but not the file. Returns null when there is no
        // public pictures directory.
        return picturesDir == null ? null :
                ensureParentDirs(new File(picturesDir, generateFileName() + "." + "png"));
    }

}
