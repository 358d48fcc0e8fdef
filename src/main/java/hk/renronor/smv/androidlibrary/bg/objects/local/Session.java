package hk.renronor.smv.androidlibrary.bg.objects.local;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;

/**
 * A server session of one user role, stored as JSON by SessionStorage.
 */
public class Session {

    public long sessionId;

    public UserRole userRole;

    /**
     * The driver (or client) the session represents.
     */
    public Integer representId;

    /**
     * Boxed fields may be null, unlike sessionId, which reads 0 when unset.
     */
    public Long mobileDeviceId;

    public Integer vehicleId;

    public String vehicleType;

}
