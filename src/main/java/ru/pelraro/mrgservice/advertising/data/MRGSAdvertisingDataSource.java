/*
 * Supplies slider bitmaps by list position, either from a small in-memory cache or by starting a
 * background loader for the image file and answering later through a listener. On a cache miss
 * getBitmap returns null and registers a loader keyed by the file's absolute path, so repeated
 * calls start no duplicate loads. The loader callbacks store progress per position, cache bitmaps
 * that load and signal onItemChanged, or remove a failed campaign from the slider's shared list
 * and report it. onStop cancels and forgets pending loaders.
 */
package ru.pelraro.mrgservice.advertising.data;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.support.v4.util.SparseArrayCompat;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingUtils;

public class MRGSAdvertisingDataSource implements MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener {
	private final File _cacheDir;
	private final MRGSAdvertisingSlider _slider;
	/**
	 * With the default entry size of one, the cache holds at most ten bitmaps keyed by absolute
	 * file path; an evicted one is loaded again on the next getBitmap.
	 */
	private final LruCache<String, Bitmap> _images = new LruCache<>(10);
	private MRGSAdvertisingDataSourceUpdateListener _listener;
	/**
	 * In-flight loaders by absolute path; an entry leaves on completion or in onStop, after which
	 * the same file can be loaded again.
	 */
	private final HashMap<String, MRGSAdvertisingBitmapLoader> _loaders = new HashMap<>();
	private SparseArrayCompat<Integer> _status;

	interface MRGSAdvertisingDataSourceUpdateListener {
		void onItemChanged(int position);

		void onProgress(int progress, int position);

		void onItemFailed(MRGSAdvertisingCampaign item, String errorDescription);
	}

	public MRGSAdvertisingDataSource(MRGSAdvertisingSlider sliderData, File cacheDir) {
		_slider = sliderData;
		_cacheDir = cacheDir;

		_status = new SparseArrayCompat<>(_slider.getCampaigns().size());
	}

	public int getSize() {
		return _slider.getCampaigns().size();
	}

	public void setDelegate(MRGSAdvertisingDataSourceUpdateListener listener) {
		_listener = listener;
	}

	/**
	 * Returns 0 both for a position with no report yet and for a load at its first progress step.
	 */
	public int getStatus(int position) {
		if (_status.indexOfKey(position) >= 0) {
			return _status.get(position, 0);
		}

		return 0;
	}

	@Nullable
	public Bitmap getBitmap(int position, int width, int height) {
		final List<MRGSAdvertisingCampaign> campaigns = _slider.getCampaigns();

		// A null result here means the bitmap is pending or unavailable; callers learn of a
		// finished load through onItemChanged.
		if (campaigns != null && position < campaigns.size()) {
			final MRGSAdvertisingCampaign campaign = campaigns.get(position);

			final String fileName = MRGSAdvertisingUtils.getImageLocalFilePath(campaign, _cacheDir);

			if (fileName != null) {
				final File filePath = new File(fileName);
				final Bitmap bm = _images.get(filePath.getAbsolutePath());
				if (bm != null) {
					return bm;
				}

				MRGSAdvertisingBitmapLoader existing = _loaders.get(filePath.getAbsolutePath());

				// Only the first request for a file sets its width, height and position; later
				// calls for that file while it loads reuse the running loader and its size.
				if (existing == null) {
					final MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask task = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
					task.width = width;
					task.height = height;
					task.listener = this;
					task.path = filePath;
					task.position = position;

					MRGSAdvertisingBitmapLoader loader = new MRGSAdvertisingBitmapLoader(task);
					_loaders.put(filePath.getAbsolutePath(), loader);

					loader.executeOnExecutor(MRGSThreadUtil.getExecutor());
				}
			} else {
				MRGSLog.vp("MRGSAdvertisingDataSource trying to get bitmap at position: " + position + " but file is null");
			}
		} else {
			MRGSLog.vp("MRGSAdvertisingDataSource trying to get bitmap at position: " + position + " but has only: " + ((campaigns != null) ? campaigns.size() : "no campaigns"));
		}

		return null;
	}

	@Override
	public void onLoadComplete(int position, File path, Bitmap bitmap, String errorDescription) {
		// Removing the entry first lets a later getBitmap for the same file start a new loader.
		_loaders.remove(path.getAbsolutePath());
		// An earlier failure may have shifted the campaign, so its position is found by its file.
		final List<MRGSAdvertisingCampaign> campaigns = _slider.getCampaigns();
		// If no campaign matches the file, the position the loader was created with is kept.
		for (int i = 0; i < campaigns.size(); i++) {
			if (path.getAbsolutePath().equals(MRGSAdvertisingUtils.getImageLocalFilePath(campaigns.get(i), _cacheDir))) {
				position = i;
				break;
			}
		}

		if (bitmap != null) {
			_images.put(path.getAbsolutePath(), bitmap);
		}

		if (_listener != null) {
			if (bitmap != null) {
				_listener.onItemChanged(position);
			} else {
				// A failed campaign is removed only when a listener is set, and the removal
				// shrinks getSize; a failure at position 2 of 5 leaves 4 items, and later ones
				// shift down by one.
				if (position < _slider.getCampaigns().size()) {
					final MRGSAdvertisingCampaign campaign = _slider.getCampaigns().remove(position);
					_listener.onItemFailed(campaign, errorDescription);
				}
			}
		}
	}

	@Override
	public void onLoadProgress(int progress, int pos) {
		// Stored under the loader's original position, not the position looked up again in
		// onLoadComplete.
		_status.put(pos, progress);
		if (_listener != null) {
			_listener.onProgress(progress, pos);
		}
	}

	public void onStart() {

	}

	public void onStop() {
		for (MRGSAdvertisingBitmapLoader loader : _loaders.values()) {
			// cancel(false) lets a running decode finish but suppresses its completion callback,
			// so cancelled loads neither fill the cache nor remove campaigns.
			loader.cancel(false);
		}

		_loaders.clear();
	}
}
