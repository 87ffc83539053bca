package ch.galmevel.windooble.android.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import ch.galmevel.windooble.android.R;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * Wrapper class around files to generate unified file paths
 */
public class FileManager {
    private static final String TAG = FileManager.class.getSimpleName();

    private static final String DIRECTORY_APPLICATION = "Galmevel BL";
    private static final String OLD_DIRECTORY_PICTURES = "pictures";

    private static final String FILE_FIRMWARE_UPGRADE = "firmware_upgrade";
    private static final String FILE_LABELLED_PICTURE = "labelled_picture";
    private static final String EXTENSION_PICTURE = "png";

    public static String uidFromFile(File file) {
        // Strips only the last extension, so "abc-1500000000000.png" gives "abc-1500000000000" and
        // "a.b.png" gives "a.b". A name without a dot, or one ending in a dot, is returned
        // unchanged.
        return file.getName().replaceFirst("\\.[^\\.]+$", "");
    }

    public static boolean storageIsEnabled(Context context) {
        // Storage counts as enabled only when both read and write are granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStorageEnabled(Fragment fragment, int requestCode) {
        Log.d(TAG, "Location is not enabled; requesting permissions...");
        fragment.requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, requestCode);
    }

    public static void notifyStorageRequired(Context context) {
        Toast.makeText(context, R.string.common_storage_required, Toast.LENGTH_LONG).show();
    }

    private Context context;

    public FileManager(Context context) {
        // Keep the application context to prevent leaks
        this.context = context.getApplicationContext();
    }

    /**
     * Get the file to use for a Sensor's firmware upgrade.
     * <p/>
     * This file is located in the application cache directory and is not exposed to user
     * applications or the file explorer.
     *
     * @return the File to use for the Sensor's firmware upgrade
     */
    public File getSensorFirmwareFile() {
        File externalCacheDir = context.getExternalCacheDir();
        // Null when external storage is not available. Callers must handle a null file.
        if (externalCacheDir == null) return null;

        File firmwareFile = new File(externalCacheDir, FILE_FIRMWARE_UPGRADE);
        return ensureParentDirectories(firmwareFile);
    }

    /**
     * Get a new picture File in public shared storage.
     * <p/>
     * The actual naming of the files should be considered private.
     *
     * @return a new File object to use for a new picture file
     */
    public File newPictureFile() {
        File path = getPublicPicturesDirectory();
        if (path == null) return null;

        File file = new File(path, generateUid() + "." + EXTENSION_PICTURE);
        return ensureParentDirectories(file);
    }

    public File getPictureFile(String uid) {
        // Try the modern location
        File path = getPublicPicturesDirectory();
        if (path != null) {
            File file = new File(path, uid + "." + EXTENSION_PICTURE);
            if (file.exists()) return file;
        }

        // Try the old location, which was app-specific storage
        path = context.getExternalFilesDir(OLD_DIRECTORY_PICTURES);
        if (path != null) {
            // The old app-specific location stored pictures under the bare uid, with no extension.
            // The public location is checked first, so a picture present in both resolves to the
            // public copy.
            File file = new File(path, uid);
            if (file.exists()) return file;
        }

        // Picture not found in either location
        return null;
    }

    public File getLabelledPictureFile() {
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir == null) return null;

        File firmwareFile = new File(externalCacheDir, FILE_LABELLED_PICTURE);
        return ensureParentDirectories(firmwareFile);
    }

    /**
     * Test whether or not the external storage is available for reading and writing.
     * <p/>
     * @return true iff external storage is mounted and available.
     */
    public boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts. A read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String generateUid() {
        // A random UUID plus "-" plus the epoch millis, for example "<uuid>-1500000000000". It
        // contains no dot, so uidFromFile on the new ".png" file returns exactly this value.
        return UUID.randomUUID().toString() + "-" + new Date().getTime();
    }

    private File getPublicPicturesDirectory() {
        File parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (parent == null) return null;

        // Pictures go into an app-named subfolder of the shared Pictures directory.
        return new File(parent, DIRECTORY_APPLICATION);
    }

    /**
     * Make sure a parent directory is available for the provided file.
     * <p/>
     * This method should be used when returning a File object to be used for file operations,
     * generally at the time that the File object is generated (either as a member or a returned
     * value).
     *
     * @param file the file to ensure the parent directories
     * @return the same file provided (for chaining)
     */
    private File ensureParentDirectories(File file) {
        // Throws instead of returning null, so a non-null result always has an existing parent
        // directory. mkdirs is only tried when the parent is missing. A null file also leads to
        // getAbsolutePath on null here.
        if (file == null || file.getParentFile() == null
                || !file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            throw new IllegalStateException("Could not create parent directories for " + file.getAbsolutePath());
        }
        return file;
    }

}
