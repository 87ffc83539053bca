package sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import app.background.ImageProcessingTask;
import app.database.MeasurementStore;
import app.util2.AndroidUtils;
import app.util2.StorageHelper;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.ui.settings.FirstSharingActivity;

/**
 * Saves and shares one measurement for a hosting fragment: the sharing preferences are asked until
 * confirmed once (FirstSharingActivity), a new measurement may get a picture (picked, then
 * processed into the pictures folder), is saved through MeasurementService and, when shared with the community,
 * synced. A measurement already saved is marked shared and synced again instead. The host forwards
 * its activity results, and detaches while paused; steps due while detached wait for the next
 * attach.
 */
public class SharingController {

	/** Told once, when the process ends. */
	public interface SharingCallback {
		void onCompleted();

		void onCanceled();
	}

	private static final String TAG = "SharingController";
	private static final int FIRST_SHARING_REQUEST = 1;
	private static final int PICK_PICTURE_REQUEST = 2;

	private final Context context;
	private final Measurement measurement;
	private final MeasurementService measurementService;
	private Fragment fragment;
	private SharingCallback callback;
	private boolean forceSharing;
	private boolean measurementUpdated;
	private AlertDialog pictureDialog;
	/** The step to run once a fragment is attached again (a dialog, a request or the callback). */
	private Runnable pendingStep;

	public SharingController(Fragment fragment, Measurement measurement, MeasurementService measurementService, SharingCallback callback) {
		this.context = fragment.requireContext().getApplicationContext();
		this.fragment = fragment;
		this.measurement = measurement;
		this.measurementService = measurementService;
		this.callback = callback;
	}

	/** Shares the measurement whatever the community sharing preference says. */
	public void forceSharing() {
		forceSharing = true;
	}

	/** True once the measurement was saved, or marked shared, in the store. */
	public boolean getMeasurementUpdated() {
		return measurementUpdated;
	}

	public void start() {
		if (!AndroidUtils.getPreferences(context).getBoolean(context.getString(R.string.pref_sharing_asked), false)) {
			runAttached(new Runnable() {
				public void run() {
					fragment.startActivityForResult(new Intent(fragment.getActivity(), FirstSharingActivity.class), FIRST_SHARING_REQUEST);
				}
			});
		} else {
			askForPicture();
		}
	}

	public void attachFragment(Fragment fragment, SharingCallback callback) {
		this.fragment = fragment;
		this.callback = callback;
		if (pendingStep != null) {
			Runnable step = pendingStep;
			pendingStep = null;
			step.run();
		}
	}

	public void detachFragment() {
		if (pictureDialog != null) {
			// Shown again on the next attach.
			pictureDialog.setOnCancelListener(null);
			pictureDialog.dismiss();
			pictureDialog = null;
			pendingStep = new Runnable() {
				public void run() {
					askForPicture();
				}
			};
		}
		this.fragment = null;
		this.callback = null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (FIRST_SHARING_REQUEST == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				AndroidUtils.editPreferences(context).putBoolean(context.getString(R.string.pref_sharing_asked), true).apply();
				askForPicture();
			} else {
				finish(false);
			}
		} else if (PICK_PICTURE_REQUEST == requestCode) {
			if (Activity.RESULT_OK == resultCode && data != null && data.getData() != null) {
				processPicture(data.getData());
			} else {
				askForPicture();
			}
		}
	}

	private void runAttached(Runnable step) {
		if (fragment != null && fragment.isAdded()) {
			step.run();
		} else {
			pendingStep = step;
		}
	}

	/** Only a new measurement gets a picture; cancelling the dialog cancels the whole process. */
	private void askForPicture() {
		if (measurement.getRecordId() != null) {
			save();
			return;
		}
		runAttached(new Runnable() {
			public void run() {
				String[] items = {context.getString(R.string.sharing_picture_choose), context.getString(R.string.sharing_picture_none)};
				pictureDialog = new AlertDialog.Builder(fragment.getActivity())
						.setTitle(R.string.sharing_picture_title)
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								pictureDialog = null;
								if (which == 0) {
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
									intent.setType("image/*");
									fragment.startActivityForResult(intent, PICK_PICTURE_REQUEST);
								} else {
									save();
								}
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pictureDialog = null;
								finish(false);
							}
						})
						.show();
			}
		});
	}

	/**
	 * Copies the picked picture to a cache file, which ImageProcessingTask turns into a new file of
	 * the pictures folder. The measurement is saved with the picture's name when that worked, and
	 * without a picture otherwise.
	 */
	private void processPicture(final Uri uri) {
		final File target = new StorageHelper(context).createPictureFile();
		final File source;
		try {
			source = File.createTempFile("picked", ".img", context.getCacheDir());
		} catch (IOException e) {
			Log.w(TAG, "Could not create a file for the picked picture", e);
			save();
			return;
		}
		if (target == null) {
			source.delete();
			save();
			return;
		}
		new ImageProcessingTask() {
			@Override
			protected File doInBackground(ImageParams... inputs) {
				try (InputStream in = context.getContentResolver().openInputStream(uri);
				     OutputStream out = new FileOutputStream(source)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} catch (IOException | RuntimeException e) {
					Log.w(TAG, "Could not read the picked picture " + uri, e);
					source.delete();
					return null;
				}
				return super.doInBackground(inputs);
			}

			@Override
			protected void onPostExecute(File file) {
				if (target.equals(file)) {
					measurement.setImageUid(StorageHelper.getFileNameWithoutExtension(file));
				} else {
					source.delete();
				}
				save();
			}
		}.execute(new ImageProcessingTask.ImageParams(source, target, true));
	}

	/**
	 * A new measurement is saved, shared as the community preference says (or forced); one already
	 * saved is marked shared. Shared ones are then synced in the background.
	 */
	private void save() {
		SharedPreferences preferences = AndroidUtils.getPreferences(context);
		boolean shared = forceSharing || measurement.getRecordId() != null
				|| preferences.getBoolean(context.getString(R.string.pref_sharing_community), false);
		measurement.setShared(shared);

		boolean saved;
		if (measurement.getRecordId() == null) {
			saved = measurementService.saveMeasurement(measurement);
		} else {
			MeasurementStore store = new MeasurementStore(context);
			saved = store.markMeasurementShared(measurement);
			store.close();
		}

		if (!saved) {
			Toast.makeText(context, R.string.sharing_save_failed, Toast.LENGTH_LONG).show();
			finish(false);
			return;
		}

		measurementUpdated = true;
		if (shared) {
			measurementService.syncMeasurements(Collections.singletonList(measurement));
		}
		Toast.makeText(context, shared ? R.string.sharing_shared : R.string.sharing_saved, Toast.LENGTH_SHORT).show();
		finish(true);
	}

	private void finish(final boolean completed) {
		runAttached(new Runnable() {
			public void run() {
				if (callback == null) {
					return;
				}
				if (completed) {
					callback.onCompleted();
				} else {
					callback.onCanceled();
				}
			}
		});
	}
}
