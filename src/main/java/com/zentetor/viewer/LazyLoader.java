/*
 * Loads bitmaps for LazyImageView objects on one background thread and keeps them in a memory
 * cache sized in kilobytes. addToQueue creates the singleton on first use, sets a cached bitmap at
 * once and otherwise queues an UpdateRunnable, which loads the source and caches it. deinit clears
 * the queue, stops the thread, empties the cache and drops the instance, and a later addToQueue
 * builds a new one.
 */
package com.zentetor.viewer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.LruCache;

import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.view.LazyImageView;

public class LazyLoader {
	private static final String TAG = LazyLoader.class.getSimpleName();
	/**
	 * A quarter of the heap limit in kilobytes: a 64 MB limit, 67108864 bytes, gives 16384.
	 */
	private static final int MAX_CACHE_SIZE = (int) (Runtime.getRuntime()
			.maxMemory() / 1024 / 4);

	private static LazyLoader sInstance;

	private static class UpdateRunnable implements Runnable {
		private final LazyImageView mImage;

		public UpdateRunnable(final LazyImageView view) {
			mImage = view;
		}

		@Override
		public void run() {
			// After deinit, runnables still queued do nothing.
			if (sInstance != null) {
				try {
					final Bitmap cached = getCachedBitmap(mImage
							.getImageSource());

					// The cache is checked again because another queued request for the same
					// source may have filled it.
					if (cached == null) {
						loadIntoCache();
					}

				} catch (OutOfMemoryError e) {
					Log.w(TAG,
							"CACHE Out of memory error loading bitmap source (LazyLoader)");
					// On OOM the whole cache is evicted and the load retries once
					// with freed memory; if that also fails the image is skipped.
					onLowMemory();
					try {
						loadIntoCache();
					} catch (OutOfMemoryError retryError) {
						Log.w(TAG,
								"CACHE Out of memory error loading bitmap source again, skipped (LazyLoader)");
					}
				}
			}

		}

		private void loadIntoCache() {
			final Bitmap loaded = mImage.loadSource();
			if (loaded != null) {
				addToCache(mImage.getImageSource(), loaded);
			}
		}
	}

	public static void addToCache(final String id, final Bitmap loaded) {
		if (sInstance != null) {
			sInstance.mMemoryCache.put(id, loaded);
		}
	}

	public static void addToQueue(final LazyImageView view) {
		if (sInstance == null) {
			sInstance = new LazyLoader();
		}
		// A cache hit is set on the view straight away on the caller's thread; only a miss goes to
		// the background thread.
		if (!loadCached(view)) {
			sInstance.mHandler.post(new UpdateRunnable(view));
		}
	}

	public static void clearQueue() {
		if (sInstance != null) {
			sInstance.mHandler.removeCallbacksAndMessages(null);
		}
	}

	public static void deinit() {
		if (sInstance != null) {
			clearQueue();
			sInstance.mHandlerThread.quit();
			onLowMemory();
			sInstance = null;
		}
	}

	public static Bitmap getCachedBitmap(final String imageSource) {
		Bitmap ret = null;
		if (imageSource != null && sInstance != null) {
			ret = sInstance.mMemoryCache.get(imageSource);
		}
		return ret;
	}

	private static boolean loadCached(final LazyImageView view) {
		final Bitmap cached = getCachedBitmap(view.getImageSource());
		if (cached != null) {
			view.setImageBitmap(cached);
		}
		return cached != null;
	}

	public static void onLowMemory() {
		Log.entry(TAG, "onLowMemory()");
		if (sInstance != null) {
			sInstance.mMemoryCache.evictAll();
			System.gc();
		}
		Log.exit(TAG, "onLowMemory()");
	}

	public static void removeFromCache(String id) {
		if (sInstance != null) {
			removeKeyFromCache(id);
			// Variant keys built from the same id are removed too, and each removed bitmap is
			// recycled.
			removeKeyFromCache(id + "_CUSTOM_SIZE_");
			removeKeyFromCache(id + "_FUSION_DC_");
			removeKeyFromCache(id + "_FUSION_IR_");
			removeKeyFromCache(id + "_FUSION_DC__CUSTOM_SIZE_");
			removeKeyFromCache(id + "_FUSION_IR__CUSTOM_SIZE_");
		}
	}

	/**
	 * Callers check sInstance first; it is dereferenced here without a check.
	 */
	private static void removeKeyFromCache(final String key) {
		final Bitmap recycled = sInstance.mMemoryCache.remove(key);
		if (recycled != null) {
			recycled.recycle();
		}
	}

	private final HandlerThread mHandlerThread = new HandlerThread(TAG);

	private final Handler mHandler;

	private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			MAX_CACHE_SIZE) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Entries are weighed in kilobytes to match MAX_CACHE_SIZE: a 100 by 100 ARGB_8888
			// bitmap is 40000 bytes, counted as 39.
			return value.getByteCount() / 1024;
		}
	};

	private LazyLoader() {
		mHandlerThread.start();
		// The thread must be started before its looper exists for the Handler.
		mHandler = new Handler(mHandlerThread.getLooper());
	}
}
