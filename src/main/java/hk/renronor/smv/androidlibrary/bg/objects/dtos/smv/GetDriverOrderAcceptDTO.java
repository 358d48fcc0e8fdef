/*
 * Holds the outcome of accepting an order as a DriverOrderAcceptResult value.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.DriverOrderAcceptResult;

public class GetDriverOrderAcceptDTO {

    public DriverOrderAcceptResult result;

}
