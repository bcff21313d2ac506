/*
 * Decodes an image file on a background thread into a bitmap fitted to a requested width and
 * height, and reports progress and the result to a listener. A caller fills a loading task with
 * the file, target size, list position and listener, passes it to the constructor and executes the
 * loader once. doInBackground reads the image bounds, then either decodes at full size and scales,
 * or decodes with a sample size. A failed load yields a null bitmap plus a text in
 * errorDescription, which onPostExecute passes to the listener on the main thread with the
 * position and file.
 */
package ru.pelraro.mrgservice.advertising.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;

public class MRGSAdvertisingBitmapLoader extends AsyncTask<String, Integer, Bitmap> {
	/**
	 * Both callbacks run on the main thread; progress arrives as coarse steps (0, 10, then 20 or
	 * 30, then 40 or 50), and a failed load reports a null bitmap with a text naming the step that
	 * failed.
	 */
	public interface MRGSAdvertisingBitmapLoaderListener {
		void onLoadProgress(int progress, int pos);

		void onLoadComplete(int pos, File file, Bitmap bitmap, String errorDescription);
	}

	/**
	 * Plain holder of the inputs; width and height are the target size given to the scaling
	 * helpers, and position is echoed back unchanged in every callback.
	 */
	public static class MRGSAdvertisingBitmapLoadingTask {
		public int width;
		public int height;
		public MRGSAdvertisingBitmapLoaderListener listener;
		public int position;
		public File path;
	}

	private final MRGSAdvertisingBitmapLoadingTask _task;

	/**
	 * Written on the worker thread in doInBackground and read in onPostExecute; it stays empty on
	 * the success paths.
	 */
	private String errorDescription = "";

	public MRGSAdvertisingBitmapLoader(MRGSAdvertisingBitmapLoadingTask task) {
		_task = task;
	}

	/**
	 * Full-size decode with no options: a missing file is logged and gives null, and BitmapFactory
	 * also returns null for a file it cannot decode.
	 */
	private Bitmap getBitmap(final File path) {
		if (path != null && path.exists()) {
			return BitmapFactory.decodeFile(path.getAbsolutePath());
		} else {
			MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists at path: " + path);
			return null;
		}
	}

	private Rect getBitmapSize(final File f) {
		if (f != null && f.exists()) {
			try {
				final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// Bounds-only decode allocates no pixels and only fills outWidth and outHeight; an
				// unreadable file leaves them at -1, which the <= 0 check in doInBackground
				// rejects.
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);

				final int width = bmOptions.outWidth;
				final int height = bmOptions.outHeight;

				return new Rect(0, 0, width, height);
			} catch (final Throwable e) {
			}
		}

		// A missing file or a thrown error gives a zero-size rectangle, which also fails that size
		// check.
		return new Rect(0, 0, 0, 0);
	}

	private Bitmap getScaledBitmap(File f, int scaleFactor) {
		if (f != null && f.exists()) {
			try {
				final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = false;
				// The decoder keeps one pixel in scaleFactor along each axis, so a factor of 4 on
				// a 2000x1000 image gives about 500x250; this path does no further scaling to the
				// exact target.
				bmOptions.inSampleSize = scaleFactor;
				// The purgeable flag is ignored from Lollipop on, so it is set only on older
				// releases.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					bmOptions.inPurgeable = true;

				return BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);
			} catch (final Throwable ignored) {
			}
		}

		return null;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// A loader cancelled before it runs returns at once; AsyncTask then calls onCancelled
		// instead of onPostExecute, so the listener gets no completion.
		if (isCancelled()) {
			return null;
		}

		if (_task == null) {
			errorDescription = "Task is null";
			return null;
		}

		final long startTime = System.currentTimeMillis();

		MRGSLog.vp("MRGSAdvertising BitmapLoader start");

		publishProgress(0);

		// maxMemory is the heap limit in bytes, used below to pick the decode path.
		Runtime rt = Runtime.getRuntime();
		final long maxMemory = rt.maxMemory();
		MRGSLog.vp("MRGSAdvertising BitmapLoader got memory status " + (System.currentTimeMillis() - startTime));
		publishProgress(10);

		final Rect bitmapSize = getBitmapSize(_task.path);
		MRGSLog.vp("MRGSAdvertising BitmapLoader got bitmap size " + (System.currentTimeMillis() - startTime));

		if (bitmapSize.width() <= 0 || bitmapSize.height() <= 0) {
			MRGSLog.vp("MRGSAdvertising BitmapLoader can not get image size " + (System.currentTimeMillis() - startTime));
			errorDescription = "Can not get image size at path: " + _task.path;
			return null;
		}

		Bitmap output = null;

		try {
			// The helper's result is truncated to an int, so 1.8 becomes 1 and still allows the
			// full-size path.
			final int scaleFactor = (int) MRGSImageUtils.getScaleFactor(bitmapSize.width(), bitmapSize.height(), _task.width, _task.height);

			// Full-size decode followed by scaling is used only when the heap limit is at least
			// 68000000 bytes and the factor is 0 or 1; a factor of 2 or more, or a smaller heap,
			// takes the sampled decode.
			if (maxMemory >= 68000000 && scaleFactor < 2) {
				MRGSLog.vp("MRGSAdvertising BitmapLoader enough mem " + (System.currentTimeMillis() - startTime));
				publishProgress(30);
				output = getBitmap(_task.path);
				MRGSLog.vp("MRGSAdvertising BitmapLoader got original bitmap " + (System.currentTimeMillis() - startTime));
				if (output != null) {
					publishProgress(40);
					// If scaleBitmap throws OutOfMemoryError, output still holds the unscaled
					// bitmap, which is then returned together with the out-of-memory text.
					output = MRGSImageUtils.scaleBitmap(output, _task.width, _task.height);
					MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " + (System.currentTimeMillis() - startTime));
					if (output == null) {
						MRGSLog.vp("MRGSAdvertising BitmapLoader can not scale bitmap " + (System.currentTimeMillis() - startTime));
						errorDescription = "after scaleBitmap is null at path: " + _task.path;
					}
				} else {
					MRGSLog.vp("MRGSAdvertising BitmapLoader can not get original bitmap " + (System.currentTimeMillis() - startTime));
					errorDescription = "getBitmap is null at path: " + _task.path;
				}
			} else {
				MRGSLog.vp("MRGSAdvertising BitmapLoader device with low mem " + (System.currentTimeMillis() - startTime));
				publishProgress(20);

				output = getScaledBitmap(_task.path, scaleFactor);
				MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " + (System.currentTimeMillis() - startTime));
				if (output == null) {
					errorDescription = "prescaled bitmap is null at path: " + _task.path;
				}
			}

		} catch (OutOfMemoryError oomError) {
			// Only OutOfMemoryError is caught here; progress 50 marks this path, and the gc call
			// asks the runtime to reclaim the failed allocation before the result is delivered.
			MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory " + (System.currentTimeMillis() - startTime));
			publishProgress(50);
			System.gc();
			MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory after gc " + (System.currentTimeMillis() - startTime));
			errorDescription = "Out of memory for image at path: " + _task.path;
		}

		return output;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Also skipped after cancel(false) on a running loader, since it still finishes
		// doInBackground but then gets onCancelled instead.
		if (_task.listener != null && !isCancelled()) {
			_task.listener.onLoadComplete(_task.position, _task.path, bitmap, errorDescription);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (_task.listener != null) {
			// Only the first value is forwarded, because each publishProgress call here passes
			// exactly one.
			_task.listener.onLoadProgress(values[0], _task.position);
		}
	}
}
