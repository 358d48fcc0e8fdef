/*
 * Declares how per-space client data is loaded: vehicle types and client information arrive as
 * separate DTOs, and each call replaces what the store held before.
 */
package hk.renronor.smv.androidlibrary.bg.data.runtimedata;

import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetClientInformationDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetClientVehicleTypeDTO;

public interface IRuntimeDataClientInput {
    public abstract void setClientVehicleTypes(GetClientVehicleTypeDTO getClientVehicleTypeDTO);

    public abstract void setClientInformation(GetClientInformationDTO getClientInformationDTO);
}
