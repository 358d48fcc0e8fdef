/*
 * Holds the access token, refresh token and represent id in static fields and serves them to
 * callers while coordinating refreshes with TokenRefresher. doRefreshToken sets a refreshing flag
 * and starts a refresh. While that flag is set, getTokens queues callbacks and the plain getters
 * throw TokenNotReadyException. When TokenRefresher reports back through gotRefreshed or
 * failRefreshToken, the flag is cleared and every queued callback gets the new tokens or a cancel.
 * A failed refresh also clears all three values and posts an InvalidTokenEvent.
 */
package hk.renronor.smv.androidlibrary.bg.authentication;

import hk.renronor.smv.androidlibrary.bg.exceptions.local.TokenNotReadyException;
import hk.renronor.smv.androidlibrary.bg.objects.events.InvalidTokenEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class TokenCenter {

    private static String sToken, sRefreshToken; private static Long sRepresentId;
    private static boolean sRefreshing;
    private static final List<TokenCallback> sTokenCallbacks = new ArrayList<>();
    private static final Object sTokenCallbackLock = new Object();
    public interface TokenCallback { void ready(String token, String refreshToken); void cancel(); }

    public static boolean hasToken() {
        // All three must be present; for the two tokens an empty string counts the same as null.
        return !StringUtils.isEmpty(sToken) && !StringUtils.isEmpty(sRefreshToken) && sRepresentId != null;
    }

    public static void getTokensPriority(TokenCallback callback) {
        getTokens(callback, true);
    }

    public static void getTokens(TokenCallback callback) {
        getTokens(callback, false);
    }

    private static void getTokens(TokenCallback callback, boolean priority) {
        if (hasToken()) {
            if (sRefreshing) {
                synchronized (sTokenCallbackLock) {
                    // Checked again under the lock, since a refresh that finished meanwhile has
                    // already drained the queue.
                    if (sRefreshing) {
                        if (priority) {
                            // Priority callbacks go to the head of the queue, so they are answered
                            // before earlier ordinary ones. Several priority callbacks end up in
                            // reverse order of arrival.
                            sTokenCallbacks.add(0, callback);
                        } else {
                            sTokenCallbacks.add(callback);
                        }
                        return;
                    }
                }
                // Reached only when the refresh ended between the two checks; starting over lets
                // its result decide between ready and cancel.
                getTokens(callback, priority);
            } else {
                callback.ready(sToken, sRefreshToken);
            }
        } else {
            callback.cancel();
        }
    }

    public static String getToken() throws TokenNotReadyException {
        if (!hasToken() || sRefreshing) {
            throw new TokenNotReadyException();
        }
        return sToken;
    }

    public static String getRefreshToken() throws TokenNotReadyException {
        if (!hasToken() || sRefreshing) {
            throw new TokenNotReadyException();
        }
        return sRefreshToken;
    }

    public static Long getRepresentId() throws TokenNotReadyException {
        if (!hasToken() || sRefreshing) {
            throw new TokenNotReadyException();
        }
        return sRepresentId;
    }

    public static void gotAuthenticated(String token, String refreshToken, long representId) {
        sToken = token;
        sRefreshToken = refreshToken;
        sRepresentId = representId;
    }

    public static void gotLoggedOut() {
        sToken = null;
        sRefreshToken = null;
        sRepresentId = null;
    }

    /**
     * Throws when there is nothing to refresh. TokenRefresher ignores calls while its own request
     * is running, so repeated calls start only one request.
     */
    public static void doRefreshToken() throws IllegalStateException {
        if (!hasToken()) {
            throw new IllegalStateException();
        }
        sRefreshing = true;
        TokenRefresher.getInstance().refresh(sRefreshToken);
    }

    static void gotRefreshed(String token, String refreshToken) {
        sToken = token;
        sRefreshToken = refreshToken;
        sRefreshing = false;
        refreshedCallback();
    }

    static void failRefreshToken() {
        sToken = null;
        sRefreshToken = null;
        sRepresentId = null;
        sRefreshing = false;
        refreshedCallback();
        EventBus.getDefault().post(new InvalidTokenEvent());
    }

    private static void refreshedCallback() {
        synchronized (sTokenCallbackLock) {
            for (TokenCallback callback : sTokenCallbacks) {
                if (hasToken()) {
                    callback.ready(sToken, sRefreshToken);
                } else {
                    callback.cancel();
                }
            }
            sTokenCallbacks.clear();
        }
    }
}
