/*
 * Implements CookieStore by delegating to the in-memory store of a java.net.CookieManager and
 * mirroring its whole contents into the private "http-cookies" preferences after each add or
 * remove. The constructor reloads the saved entries, each a Base64 Java-serialised pair of URI
 * string and HttpSerializableCookie. Reads go straight to the in-memory store. All public methods
 * are synchronized, so a save sees a consistent snapshot.
 */
package hk.renronor.smv.androidlibrary.bg.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cookie store that survives restarts: cookies are held by the JDK's in-memory store and every
 * change is written to private preferences as one entry per cookie (its URI and the cookie
 * through HttpSerializableCookie, Base64). Cookies expired when read back are dropped.
 */
public class HttpCookies implements CookieStore {

    private static final String PREFERENCES = "http-cookies";
    private static final String KEY_COOKIES = "cookies";

    private final CookieStore mStore = new CookieManager().getCookieStore();
    private final SharedPreferences mPreferences;

    public HttpCookies(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Runs once at construction, before any other method can touch mStore; an absent key
        // yields the empty default set.
        for (String entry : mPreferences.getStringSet(KEY_COOKIES, new HashSet<String>())) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(entry, Base64.NO_WRAP)))) {
                String uri = (String) in.readObject();
                HttpCookie cookie = ((HttpSerializableCookie) in.readObject()).getCookie();
                // Cookies already expired at load time are skipped; the rest are added under the
                // URI they were saved with.
                if (!cookie.hasExpired()) {
                    mStore.add(URI.create(uri), cookie);
                }
            } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
                // an unreadable entry is left out
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        mStore.add(uri, cookie);
        // save() rewrites the full set, not just this cookie, so every change costs a pass over
        // all stored cookies.
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return mStore.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return mStore.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return mStore.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // Saved even when nothing was removed.
        boolean removed = mStore.remove(uri, cookie);
        save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = mStore.removeAll();
        save();
        return removed;
    }

    /**
     * Rebuilds the set from scratch, and putStringSet replaces the stored set, so removed cookies
     * vanish from preferences. apply() writes asynchronously and reports no failure.
     */
    private void save() {
        Set<String> entries = new HashSet<>();
        for (URI uri : mStore.getURIs()) {
            for (HttpCookie cookie : mStore.get(uri)) {
                // A cookie held under several URIs produces one entry per URI.
                entries.add(encode(uri.toString(), cookie));
            }
        }
        mPreferences.edit().putStringSet(KEY_COOKIES, entries).apply();
    }

    private static String encode(String uri, HttpCookie cookie) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(uri);
            out.writeObject(new HttpSerializableCookie(cookie));
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream raises no I/O error itself, so an IOException
            // here comes from serialising. It surfaces as an unchecked exception from the add or
            // remove that called save(), after the in-memory change was already made.
            throw new IllegalStateException(e);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
