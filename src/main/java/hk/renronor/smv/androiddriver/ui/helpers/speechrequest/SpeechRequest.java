/*
 * Runs at most one speech recognition at a time through a lazily created singleton.
 * startRecognition launches SpeechActivity with a random UUID and the hint as extras, then returns
 * the UUID, or null if a request is already running or the fragment is detached. onResult stores
 * the text in a cache file named after the UUID, notifies the weakly held callback and releases
 * the lock; onCancel only releases it. The caller reads the text back with getResult using the
 * same UUID.
 */
package hk.renronor.smv.androiddriver.ui.helpers.speechrequest;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import hk.renronor.smv.androiddriver.ui.activities.SpeechActivity;
import hk.renronor.smv.androidlibrary.bg.data.file.CacheTextFileAccess;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class SpeechRequest {

	private static SpeechRequest sSpeechRequest;

	public static synchronized SpeechRequest getInstance() {
		if (sSpeechRequest == null) {
			sSpeechRequest = new SpeechRequest();
		}
		return sSpeechRequest;
	}

	private final Object mLock;
	// Set while a recognition request is in progress, so only one runs at a time
	private boolean mLocked;
	/**
	 * Weak, so a collected callback simply misses the notification while the text is still stored.
	 */
	private WeakReference<SpeechRequestCallback> mCallback;

	private SpeechRequest() {
		mLock = new Object();
		mLocked = false;
	}

	/**
	 * Unlike the image variant, this returns the stored string as-is, with no empty-string check.
	 */
	public String getResult(final Context context, final String uuid) {
		return getPersistentResult(context, uuid);
	}

	/**
	 * The lock stays held through onSpeechResult, so starting a new recognition inside the
	 * callback returns null.
	 */
	public void onResult(final Context context, final String uuid, final String text) {
		synchronized (mLock) {
			setPersistentResult(context, uuid, text);

			if (mCallback != null && mCallback.get() != null) {
				mCallback.get().onSpeechResult();
			}
			mLocked = false;
		}
	}

	public void onCancel() {
		synchronized (mLock) {
			mLocked = false;
		}
	}

	public String startRecognition(final Fragment fragment, final SpeechRequestCallback callback, final String hint) {
		final Activity activity = fragment.getActivity();
		return activity != null ? startRecognition(activity, callback, hint) : null;
	}

	/**
	 * A request code of -1 means no result reaches onActivityResult; the outcome arrives via
	 * onResult or onCancel.
	 */
	public String startRecognition(final Activity activity, final SpeechRequestCallback callback, final String hint) {
		synchronized (mLock) {
			if (mLocked) {
				return null;
			}
			mCallback = new WeakReference<>(callback);

			final String uuid = UUID.randomUUID().toString();
			final Intent intent = new Intent(activity, SpeechActivity.class);
			intent.putExtra("uuid", uuid);
			intent.putExtra("hint", hint);
			activity.startActivityForResult(intent, -1);
			mLocked = true;

			return uuid;
		}
	}

	/**
	 * The file name is the UUID plus ".txt"; read failures are printed and yield null.
	 */
	private String getPersistentResult(final Context context, final String uuid) {
		final CacheTextFileAccess cacheTextFileAccess = new CacheTextFileAccess(context);
		try {
			return cacheTextFileAccess.read(String.format("%s.txt", uuid));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void setPersistentResult(final Context context, final String uuid, final String text) {
		final CacheTextFileAccess cacheTextFileAccess = new CacheTextFileAccess(context);
		try {
			cacheTextFileAccess.write(String.format("%s.txt", uuid), text);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
