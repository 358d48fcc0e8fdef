/*
 * Keeps one Session per UserRole in a process-wide map and copies it to and from storage through
 * SessionStorage. restorePersistent replaces the map with the stored sessions, and savePersistent
 * writes the current values back. putSession, revokeSession and revokeSessions change only memory,
 * so a change survives a restart only once savePersistent is called.
 */
package hk.renronor.smv.androidlibrary.bg.authentication;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;

import java.util.HashMap;

public class SessionCenter {

    private static HashMap<UserRole, Session> sSessions = new HashMap<>();

    public static synchronized void restorePersistent(Context ctx) {
        if (SessionStorage.hasPersistentSessions(ctx)) {
            try {
                sSessions = new HashMap<>();
                // Keyed by each session's userRole, so if storage holds two sessions for one role,
                // the later one in the list wins.
                for (Session session : SessionStorage.getPersistentSessions(ctx)) {
                    sSessions.put(session.userRole, session);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static synchronized void savePersistent(Context ctx) {
        try {
            SessionStorage.savePersistentSessions(ctx, sSessions.values());
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public static Session getSession(UserRole userRole) {
        return sSessions.get(userRole);
    }

    public static synchronized void putSession(Session session) {
        sSessions.put(session.userRole, session);
    }

    public static synchronized void revokeSession(UserRole userRole) {
        sSessions.remove(userRole);
    }

    public static synchronized void revokeSessions() {
        sSessions = new HashMap<>();
    }
}
