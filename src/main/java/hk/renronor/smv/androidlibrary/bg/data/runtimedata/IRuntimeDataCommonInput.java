/*
 * Declares how common reference data is loaded, one DTO per group: districts, services, roads,
 * tolls, queue directions, enum translations and vehicle information. In RuntimeData's
 * implementation each setter clears and refills only its own group. Groups can therefore be loaded
 * in any order and reloaded separately, and the readers return empty lists or null for a group not
 * yet loaded.
 */
package hk.renronor.smv.androidlibrary.bg.data.runtimedata;

import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetEnumTranslateDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetQueueDirectionListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetRoadListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetServiceListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetTollListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetVehicleInformationDTO;

public interface IRuntimeDataCommonInput {
    public abstract void setDistrict(GetDistrictListDTO getDistrictListDTO);

    public abstract void setService(GetServiceListDTO getServiceListDTO);

    public abstract void setRoad(GetRoadListDTO getRoadListDTO);

    public abstract void setToll(GetTollListDTO getTollListDTO);

    public abstract void setQueueDirection(GetQueueDirectionListDTO getQueueDirectionListDTO);

    public abstract void setEnumTranslate(GetEnumTranslateDTO getEnumTranslateDTO);

    public abstract void setVehicleInformation(GetVehicleInformationDTO getVehicleInformationDTO);
}
