/*
 * Holds a driver order accept reply: a success flag and an enum failure reason.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.DriverOrderAcceptFailReason;

public class PutDriverOrderAcceptDTO {

    public boolean success;
    public DriverOrderAcceptFailReason failReason;

}
