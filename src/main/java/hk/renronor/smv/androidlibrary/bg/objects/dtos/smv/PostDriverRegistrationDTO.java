/*
 * Holds a driver registration reply: a success flag and an enum failure reason.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.DriverRegistrationFailReason;

public class PostDriverRegistrationDTO {

    public boolean success;
    public DriverRegistrationFailReason failReason;
}
