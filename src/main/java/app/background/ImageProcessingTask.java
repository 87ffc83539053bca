/*
 * Decodes a source image file, rotates it for the three plain EXIF rotation orientations, shrinks
 * it to fit within 800 by 800 pixels and writes it as PNG to a target file, all on the AsyncTask
 * worker thread. processParams checks the single ImageParams and copies it into fields, then
 * processImage runs decode, rotate, scale and save in that order. The steps hand the current
 * bitmap along through bitmapRef: each reads it and stores its output with setBitmap. Rotate,
 * scale and save each stop with a log line when they find no bitmap. The result is the target file
 * on success, the source file when saving fails, or null when a step throws an Exception.
 */
package app.background;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import app.util2.BitmapUtils;

/**
 * Background task for the image processing pipeline.
 *
 */
public abstract class ImageProcessingTask extends AsyncTask<ImageProcessingTask.ImageParams, Void, File> {

    private static final String TAG = ImageProcessingTask.class.getSimpleName();

    private File sourceFile;

    private File targetFile;

    /**
     * When true, the source file is deleted, but only after the target has been written
     * successfully.
     */
    private boolean deleteSource;

    /**
     * Set by saveBitmap from Bitmap.compress and reset to false at the start of each processParams
     * call; it decides which file processImage returns.
     */
    private boolean compressed;

    /**
     * Weak handle through which each step reads the current bitmap; since heldBitmap holds the
     * same object, it reads null only when setBitmap was given null.
     */
    private WeakReference<Bitmap> bitmapRef;

    // Keeps the current bitmap reachable between the processing steps.
    private Bitmap heldBitmap;

    /**
     * Records the exception processParams caught from processImage; it stays unset when processing
     * finishes without throwing.
     */
    private Exception failure;

    /**
     * Writes the current bitmap to targetFile and leaves the outcome in compressed; if the file
     * cannot be opened, compressed stays false and nothing is thrown.
     */
    private void saveBitmap() {
        Bitmap bitmap = bitmapRef.get();
        if (bitmap == null) {
            logImageUnavailable();
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(targetFile);
            compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Could not open file to save image: " + targetFile, e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // A file whose stream did not close may be incomplete, so the save counts as
                // failed and processImage deletes the target.
                compressed = false;
                Log.w(TAG, "Could not close file output stream: " + targetFile, e);
            }
        }
        if (compressed) {
            Log.d(TAG, "Successfully compressed image " + sourceFile.getName() + " with quality "
                    + 90);
        }
    }

    private void decodeImage() {
        // Each later step checks for null and stops when the image could not be decoded.
        setBitmap(BitmapUtils.decodeFile(sourceFile));
        if (bitmapRef.get() != null) {
            Log.d(TAG, "Successfully decoded image " + sourceFile.getName());
        }
    }

    private void deleteSourceFile() {
        if (sourceFile.exists()) {
            sourceFile.delete();
        }
    }

    /**
     * Removes a target left behind by a failed save, so no partial PNG remains beside the returned
     * source file.
     */
    private void deleteTargetFile() {
        if (targetFile.exists()) {
            targetFile.delete();
        }
    }

    /**
     * Both fields are replaced together so the weak reference always points at the bitmap
     * heldBitmap keeps; the previous bitmap is then no longer referenced by this task.
     */
    private void setBitmap(Bitmap bitmap) {
        heldBitmap = bitmap;
        bitmapRef = new WeakReference<Bitmap>(bitmap);
    }

    private void logImageUnavailable() {
        Log.d(TAG, "Image " + sourceFile.getName()
                + " is missing or was garbage collected; processing interrupted");
    }

    /**
     * params is not read here; the fields set by processParams carry the inputs, and each step
     * works on whatever bitmap the step before it left.
     */
    private File processImage(ImageParams params) {
        Log.d(TAG, "Starting to process image from " + sourceFile.getAbsolutePath());
        decodeImage();
        rotateByExif();
        scaleToMaxSize();
        saveBitmap();
        // On success the target is returned and the source optionally removed; otherwise the
        // target is removed and the source is returned, so a caller can tell success by comparing
        // the result with the target.
        if (compressed) {
            if (deleteSource) {
                deleteSourceFile();
            }
            Log.i(TAG, "Successfully processed image from " + sourceFile.getName() + " into "
                    + targetFile.getName());
            return targetFile;
        } else {
            deleteTargetFile();
            return sourceFile;
        }
    }

    /**
     * Rotates the decoded bitmap according to the EXIF orientation of the source file.
     */
    private void rotateByExif() {
        Bitmap bitmap = bitmapRef.get();
        if (bitmap == null) {
            logImageUnavailable();
            return;
        }
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(sourceFile.getAbsolutePath());
        } catch (Exception e) {
            Log.w(TAG, "Could not create exif interface for image " + sourceFile.getName(), e);
            return;
        }
        // getAttribute gives null when the tag is absent, and Integer.parseInt then throws
        // NumberFormatException, so a missing tag ends here with a warning and no rotation.
        String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        int orientation;
        try {
            orientation = Integer.parseInt(orientString);
        } catch (NumberFormatException e) {
            Log.w(TAG,
                    "Could not get exif tag " + ExifInterface.TAG_ORIENTATION
                            + " from image " + sourceFile.getName(), e);
            return;
        }
        int rotation = 0;
        // These three EXIF orientations are the plain clockwise rotations. Every other value,
        // including the mirrored ones, leaves the bitmap as decoded.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }
        if (rotation == 0) {
            Log.d(TAG, "No image rotation necessary");
            return;
        }
        Log.d(TAG, "Exif rotation is " + rotation + " degrees");
        // With a 90 or 270 degree matrix, createBitmap returns a bitmap with width and height
        // swapped, e.g. 4000x3000 becomes 3000x4000; the final true turns on filtering.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotation);
        try {
            setBitmap(Bitmap.createBitmap(bitmap, 0, 0, w, h,
                    mtx, true));  // rotating bitmap
            Log.i(TAG, "Successfully rotated image " + sourceFile.getName() + " by " + rotation
                    + " degrees");
        } catch (OutOfMemoryError e) {
            // On either failure the unrotated bitmap stays current and the pipeline goes on to
            // scaling and saving.
            Log.w(TAG, "Not enough memory to rotate image " + sourceFile.getName(), e);
        } catch (Exception e) {
            Log.w(TAG, "Could not rotate image " + sourceFile.getName(), e);
        }
    }

    private void scaleToMaxSize() {
        Bitmap bitmap = bitmapRef.get();
        if (bitmap == null) {
            logImageUnavailable();
            return;
        }
        // The smaller ratio is used so the longer side lands on 800: 1600x1200 gives 0.5 and
        // 0.667, so 0.5 and 800x600. A 400x300 image gives 2.0 and is left as is, since images are
        // only shrunk.
        final float MAX_WIDTH_HEIGHT = 800;
        float kforWidth = MAX_WIDTH_HEIGHT / bitmap.getWidth();
        float kforHeight = MAX_WIDTH_HEIGHT / bitmap.getHeight();
        float resizeFactor = Math.min(kforWidth, kforHeight);
        if (resizeFactor < 1) {
            int resizedWidth = Math.round(bitmap.getWidth() * resizeFactor);
            int resizedHeight = Math.round(bitmap.getHeight() * resizeFactor);
            setBitmap(Bitmap.createScaledBitmap(bitmap, resizedWidth,
                    resizedHeight, true));
        }
        // This message is logged whether or not the image was resized.
        Log.d(TAG, "Successfully scaled image " + sourceFile.getName() + " to a maximum size of "
                + MAX_WIDTH_HEIGHT + "px");
    }

    @Override
    protected File doInBackground(ImageParams... inputs) {
        return processParams(inputs);
    }

    /**
     * These IllegalArgumentExceptions are thrown before the try below, so they reach the caller
     * instead of being stored in failure.
     */
    protected File processParams(ImageParams... inputs) {
        if (inputs.length != 1) {
            throw new IllegalArgumentException("Task must receive exactly one instance of "
                    + "Params, got " + inputs.length);
        }
        ImageParams params = inputs[0];
        if (params == null) {
            throw new IllegalArgumentException("Task must receive a "
                    + "Params object, got null");
        }
        if (params.source == null) {
            throw new IllegalArgumentException("Task params must indicate a source file");
        }
        if (params.target == null) {
            throw new IllegalArgumentException("Task params must indicate a target file");
        }
        sourceFile = params.source;
        targetFile = params.target;
        deleteSource = params.deleteSource;
        // Resetting compressed keeps a value from an earlier run from making processImage treat
        // this run as saved.
        compressed = false;

        try {
            return processImage(params);
        } catch (Exception e) {
            failure = e;
            Log.w(TAG, "Could not process image", e);
        }
        return null;
    }

    /**
     * Parameters for image processing tasks.
     *
     */
    public static class ImageParams {

        private File source;

        private File target;

        private boolean deleteSource;

        /**
         * Stores the values as given; the null checks happen later, in processParams.
         */
        public ImageParams(File source, File target, boolean deleteSource) {
            this.source = source;
            this.target = target;
            this.deleteSource = deleteSource;
        }

    }

}
