/*
 * Runs at most one camera or gallery pick at a time through a lazily created singleton. A start
 * method launches CameraActivity or GalleryActivity with a random UUID extra and returns that
 * UUID. It returns null if a request is already running or the fragment is detached. onResult
 * writes the picked URI to a cache file named after the UUID, notifies the weakly held callback
 * and releases the lock; onCancel only releases it. The callback carries no data, so the caller
 * keeps the UUID and reads the URI back with getResult.
 */
package hk.renronor.smv.androiddriver.ui.helpers.imagerequest;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import hk.renronor.smv.androiddriver.ui.activities.CameraActivity;
import hk.renronor.smv.androiddriver.ui.activities.GalleryActivity;
import hk.renronor.smv.androidlibrary.bg.data.file.CacheTextFileAccess;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ImageRequest {

	private static ImageRequest sImageRequest;

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized ImageRequest getInstance() {
		if (sImageRequest == null) {
			sImageRequest = new ImageRequest();
		}
		return sImageRequest;
	}

	private final Object mLock;
	// Set while a camera or gallery request is in progress, so only one runs at a time
	private boolean mLocked;
	/**
	 * Held weakly so a pending request does not keep its caller alive; if it is collected, the URI
	 * is still written but nobody is notified.
	 */
	private WeakReference<ImageRequestCallback> mCallback;

	private ImageRequest() {
		mLock = new Object();
		mLocked = false;
	}

	/**
	 * Returns null when the read fails or yields an empty string.
	 */
	public Uri getResult(final Context context, final String uuid) {
		final String uri = getPersistentResult(context, uuid);
		return StringUtils.isNotEmpty(uri) ? Uri.parse(uri) : null;
	}

	/**
	 * uri must not be null. The lock is released only after the callback returns, so a start call
	 * made from inside onImageResult still sees mLocked set and gets null.
	 */
	public void onResult(final Context context, final String uuid, final Uri uri) {
		synchronized (mLock) {
			setPersistentResult(context, uuid, uri.toString());

			if (mCallback != null && mCallback.get() != null) {
				mCallback.get().onImageResult();
			}
			mLocked = false;
		}
	}

	public void onCancel() {
		synchronized (mLock) {
			mLocked = false;
		}
	}

	public String startCamera(final Fragment fragment, final ImageRequestCallback callback) {
		final Activity activity = fragment.getActivity();
		return activity != null ? startCamera(activity, callback) : null;
	}

	/**
	 * The request code is -1, and the platform treats a negative code as a plain launch that
	 * returns nothing to onActivityResult, so the outcome has to arrive through onResult or
	 * onCancel. mLocked is set after the launch, so a launch that throws leaves the lock clear.
	 */
	public String startCamera(final Activity activity, final ImageRequestCallback callback) {
		synchronized (mLock) {
			if (mLocked) {
				return null;
			}
			mCallback = new WeakReference<>(callback);

			final String uuid = UUID.randomUUID().toString();
			final Intent intent = new Intent(activity, CameraActivity.class);
			intent.putExtra("uuid", uuid);
			activity.startActivityForResult(intent, -1);
			mLocked = true;

			return uuid;
		}
	}

	public String startGallery(final Fragment fragment, final ImageRequestCallback callback) {
		final Activity activity = fragment.getActivity();
		return activity != null ? startGallery(activity, callback) : null;
	}

	public String startGallery(final Activity activity, final ImageRequestCallback callback) {
		synchronized (mLock) {
			if (mLocked) {
				return null;
			}
			mCallback = new WeakReference<>(callback);

			final String uuid = UUID.randomUUID().toString();
			final Intent intent = new Intent(activity, GalleryActivity.class);
			intent.putExtra("uuid", uuid);
			activity.startActivityForResult(intent, -1);
			mLocked = true;

			return uuid;
		}
	}

	/**
	 * The file name is the UUID plus ".uri"; an IOException is printed and null is returned.
	 */
	private String getPersistentResult(final Context context, final String uuid) {
		final CacheTextFileAccess cacheTextFileAccess = new CacheTextFileAccess(context);
		try {
			return cacheTextFileAccess.read(String.format("%s.uri", uuid));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Write failures are only printed, and onResult still notifies the callback and clears the
	 * lock afterwards.
	 */
	private void setPersistentResult(final Context context, final String uuid, final String uri) {
		final CacheTextFileAccess cacheTextFileAccess = new CacheTextFileAccess(context);
		try {
			cacheTextFileAccess.write(String.format("%s.uri", uuid), uri);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
