package app.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Bitmap helpers for measurement pictures.
 */
public abstract class BitmapUtils {

    /** The longer side of a decoded picture stays at or below this many pixels. */
    private static final int MAX_SIZE = 1024;

    /**
     * Decodes a picture file, down-sampled by a power of two so that it fits MAX_SIZE. Returns null
     * when the file cannot be decoded.
     */
    public static Bitmap decodeFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
