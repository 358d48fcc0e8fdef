/*
 * Holds a driver profile update reply: a success flag and an enum failure reason.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.DriverProfileFailReason;

public class PutDriverProfileDTO {

    public boolean success;
    public DriverProfileFailReason failReason;
}
