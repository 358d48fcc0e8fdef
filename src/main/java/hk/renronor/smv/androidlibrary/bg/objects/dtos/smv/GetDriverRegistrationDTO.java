/*
 * Lists the vehicle types open for registration, together with an idmToken string.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import java.util.List;

public class GetDriverRegistrationDTO {

    public List<String> availableVehicleTypes;
    public String idmToken;

}
