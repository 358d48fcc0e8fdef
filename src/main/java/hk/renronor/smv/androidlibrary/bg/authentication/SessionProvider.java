package hk.renronor.smv.androidlibrary.bg.authentication;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;

/**
 * Contract for obtaining a Session for a UserRole, delivered through SessionCallback.provide
 * rather than returned directly.
 */
public interface SessionProvider {

    void getSessionGranted(UserRole userRole, SessionCallback callback);

    interface SessionCallback {
        void provide(Session session);
    }
}
