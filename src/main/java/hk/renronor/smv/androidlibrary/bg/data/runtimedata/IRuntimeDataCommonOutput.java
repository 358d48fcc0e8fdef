/*
 * Declares the read side of common reference data. Each group has a list method that returns every
 * item and a get method that looks one item up by numeric id. Vehicle types are looked up by a
 * type string instead, and translations by type, name and Language. Area, region and district come
 * from one nested district load but are listed and looked up separately, so a district can be
 * reached by id without knowing its region.
 */
package hk.renronor.smv.androidlibrary.bg.data.runtimedata;

import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetQueueDirectionListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetRoadListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetServiceListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetTollListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetVehicleInformationDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.Language;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public interface IRuntimeDataCommonOutput {
    public abstract Collection<GetDistrictListDTO.Area> listArea();

    public abstract Collection<GetDistrictListDTO.Region> listRegion();

    public abstract Collection<GetDistrictListDTO.District> listDistrict();

    public abstract Collection<GetServiceListDTO.ServiceGroup> listServiceGroup();

    public abstract Collection<GetServiceListDTO.Service> listService();

    public abstract Collection<GetRoadListDTO.Road> listRoad();

    public abstract Collection<GetTollListDTO.Toll> listToll();

    public abstract Collection<GetQueueDirectionListDTO.QueueDirection> listQueueDirection();

    /**
     * Each element is one type's map from name to its per-language text; the type keys themselves
     * are not part of the result.
     */
    public abstract Collection<LinkedHashMap<String, HashMap<Language, String>>> listEnumTranslate();

    public abstract Collection<GetVehicleInformationDTO.VehicleTypeInformation> listVehicleTypeInformation();

    public abstract Collection<GetVehicleInformationDTO.VehicleModelInformation> listVehicleModelInformation();

    public abstract GetDistrictListDTO.Area getArea(int areaId);

    public abstract GetDistrictListDTO.Region getRegion(int regionId);

    public abstract GetDistrictListDTO.District getDistrict(int districtId);

    public abstract GetServiceListDTO.ServiceGroup getServiceGroup(int serviceGroupId);

    public abstract GetServiceListDTO.Service getService(int serviceId);

    public abstract GetRoadListDTO.Road getRoad(int roadId);

    public abstract GetTollListDTO.Toll getToll(int tollId);

    public abstract GetQueueDirectionListDTO.QueueDirection getQueueDirection(int queueDirectionId);

    /**
     * Returns the text for one name of one type in one language, or null if any of the three is
     * missing.
     */
    public abstract String getEnumTranslate(String type, String name, Language language);

    public abstract GetVehicleInformationDTO.VehicleTypeInformation getVehicleTypeInformation(String type);

    public abstract GetVehicleInformationDTO.VehicleModelInformation getVehicleModelInformation(int vehicleModelId);
}
