/*
 * Stores all sessions as one JSON string under the "sessions" preference key, using the shared
 * Jackson mapper both ways. An empty or absent value counts as no stored sessions.
 */
package hk.renronor.smv.androidlibrary.bg.authentication;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;

import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.jackson.TypeReferenceFactory;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;
import hk.renronor.smv.androidlibrary.main.BasePreference;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class SessionStorage {

    static boolean hasPersistentSessions(Context ctx) {
        return !StringUtils.isEmpty(BasePreference.create(ctx).get("sessions", ""));
    }

    static Collection<Session> getPersistentSessions(Context ctx) throws Exception {
        if (hasPersistentSessions(ctx)) {
            String json = BasePreference.create(ctx).get("sessions", "");
            return DefaultObjectMapper.get().readValue(json, TypeReferenceFactory.list(Session.class));
        } else {
            // Callers check hasPersistentSessions first; reading with nothing stored throws
            // instead of returning an empty list.
            throw new NullPointerException();
        }
    }

    static void savePersistentSessions(Context ctx, Collection<Session> sessions) throws JsonProcessingException {
        // The collection is written as a JSON array, which getPersistentSessions reads back as a
        // list.
        String json = DefaultObjectMapper.get().writeValueAsString(sessions);
        BasePreference.create(ctx).setSync("sessions", json);
    }
}
