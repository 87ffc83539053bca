package ch.galmevel.windooble.android.tasks;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;

import ch.galmevel.windooble.android.utils.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * A {@link AsyncTask} to process a newly taken image.
 * <p/>
 * Perform subsequent steps that all aim to optimize an image for further use within the app, such as
 * <ul>
 * <li>rotating it according to its exif orientation, if necessary</li>
 * <li>resizing it to a maximum width and height if necessary</li>
 * <li>compressing the resulting bitmap and saving it to the target file</li>
 * </ul>
 * <p/>
 * Expects the source image file to be fully stored on the file system before the task is executed. After
 * processing finished, the target file contains the processed result if the process was successful,
 * otherwise the target image file will be deleted so only the source file will remain.
 */
public class ProcessImageTask extends AsyncTask<ProcessImageTask.Params, Void, File> {

    private static final String TAG = ProcessImageTask.class.getSimpleName();

    // Limits for image processing
    private static final float BITMAP_MAX_IMAGE_SIZE = 800;
    private static final int BITMAP_COMPRESSION_QUALITY = 90;

    private File sourceImageFile;

    private File targetImageFile;

    /// Indicates for the async task whether the source file should be deleted on successful process
    private boolean deleteSourceImage;

    /// Indicates for the async task whether the compressed image data was written to the target image file
    private boolean targetImageFileSaved;

    private WeakReference<Bitmap> image;

    // Keeps the current bitmap reachable between the processing steps.
    private Bitmap heldImage;

    private Exception error;


    @Override
    protected File doInBackground(Params... params) {
        // These argument checks sit outside the try below, so a bad call throws instead of being
        // stored in error and returning null.
        if (params.length != 1) {
            throw new IllegalArgumentException("Task must receive exactly one instance of Params, got " + params.length);
        }
        if (params[0] == null) {
            throw new IllegalArgumentException("Task must receive a Params object, got null");
        }
        Params taskParams = params[0];
        if (taskParams.sourceImageFile == null) {
            throw new IllegalArgumentException("Task params must indicate a source file");
        }
        if (taskParams.targetImageFile == null) {
            throw new IllegalArgumentException("Task params must indicate a target file");
        }

        // The step methods read these fields rather than the Params object, so they must be copied
        // before process runs.
        this.sourceImageFile = taskParams.sourceImageFile;
        this.targetImageFile = taskParams.targetImageFile;
        this.deleteSourceImage = taskParams.deleteSourceImage;
        // Only compressAndSaveImage sets this to true, and process reads it to decide which file
        // survives.
        this.targetImageFileSaved = false;
        try {
            // A failed step does not throw; process then returns the source file. Null with error
            // set only comes from an unexpected exception.
            return process(taskParams);
        } catch (Exception error) {
            this.error = error;
            Log.w(TAG, "Could not process image", error);
            return null;
        }
    }


    public Exception getError() {
        return error;
    }


    /**
     * Execute the image processing steps
     *
     * @param params Task parameters
     * @return the processed image file. Defaults to the source image file if any step errors.
     */
    private File process(Params params) {
        Log.d(TAG, "Starting to process image from " + sourceImageFile.getAbsolutePath());
        // Each step works on the bitmap left in image by the step before. Once it is null, every
        // later step returns early and nothing gets saved.
        decodeImage();
        rotateImage();
        scaleImage();
        compressAndSaveImage();
        // On success the source is deleted only on request. On failure the target is removed and
        // the untouched source is returned.
        if (targetImageFileSaved) {
            if (deleteSourceImage) {
                deleteSourceFile();
            }
            Log.i(TAG, "Successfully processed image from " + sourceImageFile.getName() + " into " + targetImageFile.getName());
            return targetImageFile;
        } else {
            deleteTargetFile();
            return sourceImageFile;
        }
    }


    /**
     * Decode the source image and popupate the bitmap.
     */
    private void decodeImage() {
        // The decoded bitmap may be null; later steps check for that instead of this method.
        setImage(ImageUtils.decodeLight(sourceImageFile));
        if (image.get() != null) {
            Log.d(TAG, "Successfully decoded image " + sourceImageFile.getName());
        }
    }


    /**
     * Apply the rotation given by the source file's Exif orientation tag to the populated bitmap
     */
    private void rotateImage() {
        Bitmap image = this.image.get();
        if (image == null) {
            logImageMissing();
            return;
        }
        ExifInterface exifInterface;
        try {
            exifInterface = new ExifInterface(sourceImageFile.getAbsolutePath());
        } catch (Exception e) {
            Log.w(TAG, "Could not create exif interface for image " + sourceImageFile.getName(), e);
            return;
        }

        // A missing tag gives null, and parseInt(null) throws NumberFormatException, which is
        // caught below.
        String exifOrientation = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
        int orientation;
        try {
            orientation = Integer.parseInt(exifOrientation);
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "Could not get exif tag Orientation from image " + sourceImageFile.getName(), nfe);
            return;
        }

        // Only the three pure rotations are applied. Normal, flipped and transposed orientations
        // leave the angle at 0 and the bitmap as it is.
        int rotationAngle = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAngle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAngle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAngle = 270;
                break;
        }
        if (rotationAngle == 0) {
            Log.d(TAG, "No image rotation necessary");
            return;
        }
        Log.d(TAG, "Exif rotation is " + rotationAngle + " degrees");

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngle);

        try {
            // For 90 and 270 degrees the new bitmap has width and height swapped. If this fails,
            // the unrotated bitmap stays in image and processing goes on.
            setImage(Bitmap.createBitmap(image, 0, 0, imageWidth, imageHeight, matrix, true));
            Log.i(TAG, "Successfully rotated image " + sourceImageFile.getName() + " by " + rotationAngle + " degrees");
        } catch (OutOfMemoryError oom) {
            // Do not crash the whole app when there is not enough memory to rotate the bitmap.
            Log.w(TAG, "Not enough memory to rotate image " + sourceImageFile.getName(), oom);
        } catch (Exception e) {
            Log.w(TAG, "Could not rotate image " + sourceImageFile.getName(), e);
        }
    }


    /**
     * Scale the bitmap down if necessary so its longest side fits into {@link #BITMAP_MAX_IMAGE_SIZE} pixels
     */
    private void scaleImage() {
        Bitmap image = this.image.get();
        if (image == null) {
            logImageMissing();
            return;
        }

        // The smaller ratio keeps the aspect ratio and fits the longest side. For example,
        // 4000x3000 gives 0.2 and 0.267, so 0.2 and 800x600. If both sides are already within 800,
        // the ratio is at least 1 and the image is never enlarged.
        float ratioX = BITMAP_MAX_IMAGE_SIZE / image.getWidth();
        float ratioY = BITMAP_MAX_IMAGE_SIZE / image.getHeight();
        float ratio = Math.min(ratioX, ratioY);

        if (ratio < 1.0f) {
            int scaledWidth = Math.round(image.getWidth() * ratio);
            int scaledHeight = Math.round(image.getHeight() * ratio);
            setImage(Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, true));
        }
        // Logged whether or not scaling actually happened.
        Log.d(TAG, "Successfully scaled image " + sourceImageFile.getName() + " to a maximum size of " + BITMAP_MAX_IMAGE_SIZE + "px");
    }


    /**
     * Compress the bitmap and save its data to the the target image file, leaving the source image file
     * untouched. {@link #targetImageFileSaved} indicates whether the image data has been written to the target file.
     */
    private void compressAndSaveImage() {
        Bitmap image = this.image.get();
        if (image == null) {
            logImageMissing();
            return;
        }

        FileOutputStream outputStream = null;
        try {
            // Creates or truncates the target, so a partial file can be left behind; process
            // deletes it when the save flag ends up false.
            outputStream = new FileOutputStream(targetImageFile);
            targetImageFileSaved = image.compress(Bitmap.CompressFormat.PNG, BITMAP_COMPRESSION_QUALITY, outputStream);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Could not open file to save image: " + targetImageFile, e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // A failed close counts as not saved, so process deletes the target and falls
                    // back to the source.
                    targetImageFileSaved = false;
                    Log.w(TAG, "Could not close file output stream: " + targetImageFile, e);
                }
            }
        }
        if (targetImageFileSaved) {
            Log.d(TAG, "Successfully compressed image " + sourceImageFile.getName() + " with quality " + BITMAP_COMPRESSION_QUALITY);
        }
    }


    /**
     * Delete the source image file from the file system
     */
    private void deleteSourceFile() {
        if (sourceImageFile.exists()) {
            sourceImageFile.delete();
        }
    }


    /**
     * Delete the target image file from the file system. This should be done after errors occured and no
     * image data could be saved to the target image file.
     */
    private void deleteTargetFile() {
        // The target may not exist when opening it failed.
        if (targetImageFile.exists()) {
            targetImageFile.delete();
        }
    }


    private void logImageMissing() {
        Log.d(TAG, "Image " + sourceImageFile.getName() + " is missing or was garbage collected; processing interrupted");
    }


    private void setImage(Bitmap bitmap) {
        heldImage = bitmap;
        image = new WeakReference<>(bitmap);
    }


    /**
     * Parameters accepted by this async task
     */
    public static class Params {
        private File sourceImageFile;
        private File targetImageFile;
        private boolean deleteSourceImage;

        public Params(File sourceImageFile, File targetImageFile, boolean deleteSourceImage) {
            this.sourceImageFile = sourceImageFile;
            this.targetImageFile = targetImageFile;
            this.deleteSourceImage = deleteSourceImage;
        }


        public File getSourceImageFile() {
            return sourceImageFile;
        }


        public void setSourceImageFile(File sourceImageFile) {
            this.sourceImageFile = sourceImageFile;
        }


        public File getTargetImageFile() {
            return targetImageFile;
        }


        public void setTargetImageFile(File targetImageFile) {
            this.targetImageFile = targetImageFile;
        }


        public boolean isDeleteSourceImage() {
            return deleteSourceImage;
        }


        public void setDeleteSourceImage(boolean deleteSourceImage) {
            this.deleteSourceImage = deleteSourceImage;
        }
    }
}
