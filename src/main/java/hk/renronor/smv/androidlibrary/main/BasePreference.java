/*
 * Wraps one private SharedPreferences file named after the package plus "_preferences". Reads go
 * straight to the file. Each sync setter opens its own editor and blocks on commit. The async
 * setters share one pending editor that is created lazily and dropped once commit() applies it, so
 * queued changes stay out of the file until commit() runs. Each instance keeps its own pending
 * editor, so two instances batch separately.
 */
package hk.renronor.smv.androidlibrary.main;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the app's default shared preferences. setSync and removeSync write at once with
 * commit; setAsync and removeAsync collect changes in one editor that commit() applies in the
 * background, so the chained changes are stored together.
 */
public class BasePreference {

    private final SharedPreferences mPreferences;
    /**
     * Pending batch editor; null means nothing has been queued since the last commit.
     */
    private SharedPreferences.Editor mEditor;

    protected BasePreference(Context context) {
        mPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static BasePreference create(Context context) {
        return new BasePreference(context);
    }

    public String get(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public int get(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public long get(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Uses a fresh editor, so it neither flushes nor disturbs changes queued by setAsync.
     */
    public void setSync(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public void setSync(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public void setSync(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public void removeSync(String key) {
        mPreferences.edit().remove(key).commit();
    }

    /**
     * Only queues the change; get still returns the old value until commit() applies it.
     */
    public BasePreference setAsync(String key, String value) {
        editor().putString(key, value);
        return this;
    }

    public BasePreference setAsync(String key, int value) {
        editor().putInt(key, value);
        return this;
    }

    public BasePreference setAsync(String key, long value) {
        editor().putLong(key, value);
        return this;
    }

    public BasePreference removeAsync(String key) {
        editor().remove(key);
        return this;
    }

    /**
     * The commit also applies everything queued earlier on this instance, not only this key.
     */
    public void setAsyncAndCommit(String key, String value) {
        setAsync(key, value).commit();
    }

    /**
     * No boolean setAsync exists, so the value goes into the shared editor directly and is applied
     * with any earlier queued changes.
     */
    public void setAsyncAndCommit(String key, boolean value) {
        editor().putBoolean(key, value);
        commit();
    }

    /**
     * Applies everything collected since the last commit; with nothing collected it does nothing.
     */
    public void commit() {
        if (mEditor != null) {
            mEditor.apply();
            // Cleared so the next async change opens a fresh editor instead of reusing one already
            // applied.
            mEditor = null;
        }
    }

    private SharedPreferences.Editor editor() {
        // The first async change after a commit starts a new batch here.
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        return mEditor;
    }
}
