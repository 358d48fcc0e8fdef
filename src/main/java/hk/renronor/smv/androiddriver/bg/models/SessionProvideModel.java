/*
 * Gives API callers the stored session for a role through the SessionProvider interface, from one
 * lazily created shared instance.
 */
package hk.renronor.smv.androiddriver.bg.models;

import hk.renronor.smv.androiddriver.bg.objects.events.SessionUnexpectedNullEvent;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionCenter;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;

import org.greenrobot.eventbus.EventBus;

/**
 * Here to provide the session which is demanded by other API Message caller.
 * Thread-safe singleton
 */
public class SessionProvideModel implements SessionProvider {

    private static SessionProvideModel sSessionProvideModel;

    private SessionProvideModel() {}

    /**
     * synchronized so two threads calling it together cannot each create an instance.
     */
    public static synchronized SessionProvideModel getInstance() {
        if (sSessionProvideModel == null) {
            sSessionProvideModel = new SessionProvideModel();
        }
        return sSessionProvideModel;
    }

    @Override
    public void getSessionGranted(UserRole role, SessionCallback callback) {
        Session session = SessionCenter.getSession(role);
        // When the role has no stored session, the callback is never called; the requester is left
        // waiting, and only subscribers of SessionUnexpectedNullEvent learn of it.
        if (session == null) {
            EventBus.getDefault().post(new SessionUnexpectedNullEvent());
        } else {
            callback.provide(session);
        }
    }
}
