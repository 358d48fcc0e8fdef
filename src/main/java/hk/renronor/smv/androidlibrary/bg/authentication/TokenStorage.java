/*
 * Persists login data in preferences under fixed keys. The access token, refresh token and
 * represent id form one group, and the username is stored on its own. Each has-method treats an
 * empty string, or a represent id of 0, as absent. Each getter checks its has-method first and
 * throws NullPointerException rather than return that empty value. The token group is saved and
 * cleared with one chained commit, while the username uses the sync variants alone.
 */
package hk.renronor.smv.androidlibrary.bg.authentication;

import android.content.Context;

import hk.renronor.smv.androidlibrary.main.BasePreference;

import org.apache.commons.lang3.StringUtils;

public class TokenStorage {

    public static boolean hasPersistentToken(Context ctx) {
        String token = BasePreference.create(ctx).get("auth-token", "");
        String refreshToken = BasePreference.create(ctx).get("auth-refresh-token", "");
        long representId = BasePreference.create(ctx).get("auth-representid", 0L);
        return !StringUtils.isEmpty(token) && !StringUtils.isEmpty(refreshToken) && representId != 0L;
    }

    public static boolean hasPersistentUsername(Context ctx) {
        String username = BasePreference.create(ctx).get("auth-username", "");
        return !StringUtils.isEmpty(username);
    }

    public static boolean hasPersistentRepresentId(Context ctx) {
        long representId = BasePreference.create(ctx).get("auth-representid", 0L);
        return representId != 0L;
    }

    public static String getPersistentToken(Context ctx) throws NullPointerException {
        // Requires the whole group, not just this key, so a stored token without a refresh token
        // or represent id still throws.
        if (hasPersistentToken(ctx)) {
            return BasePreference.create(ctx).get("auth-token", "");
        } else {
            throw new NullPointerException();
        }
    }

    public static String getPersistentRefreshToken(Context ctx) throws NullPointerException {
        if (hasPersistentToken(ctx)) {
            return BasePreference.create(ctx).get("auth-refresh-token", "");
        } else {
            throw new NullPointerException();
        }
    }

    public static long getPersistentRepresentId(Context ctx) throws NullPointerException {
        // Unlike the two token getters, this needs only the represent id, so it can succeed even
        // when hasPersistentToken is false.
        if (hasPersistentRepresentId(ctx)) {
            return BasePreference.create(ctx).get("auth-representid", 0L);
        } else {
            throw new NullPointerException();
        }
    }

    public static String getPersistentUsername(Context ctx) throws NullPointerException {
        if (hasPersistentUsername(ctx)) {
            return BasePreference.create(ctx).get("auth-username", "");
        } else {
            throw new NullPointerException();
        }
    }

    public static void savePersistentToken(Context ctx, String token, String refreshToken, long representId) {
        // All three values are chained on one preference object and finished by a single commit.
        BasePreference.create(ctx)
                .setAsync("auth-token", token)
                .setAsync("auth-refresh-token", refreshToken)
                .setAsync("auth-representid", representId)
                .commit();
    }

    public static void savePersistentUsername(Context ctx, String username) {
        BasePreference.create(ctx)
                .setSync("auth-username", username);
    }

    public static void clearPersistentToken(Context ctx) {
        // Removes the token group the same way it was saved, leaving the username key untouched.
        BasePreference.create(ctx)
                .removeAsync("auth-token")
                .removeAsync("auth-refresh-token")
                .removeAsync("auth-representid")
                .commit();
    }

    public static void clearPersistentUsername(Context ctx) {
        BasePreference.create(ctx)
                .removeSync("auth-username");
    }
}
