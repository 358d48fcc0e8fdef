/*
 * Holds reference data loaded from DTOs in memory, split into named spaces such as the client and
 * driver spaces. getCommon and getClient hand out one Common or Client store per space key,
 * created on first request and kept in static maps for the life of the class. Callers fill a store
 * through its set methods and then read it through its list and get methods. Each set replaces the
 * previous contents of its group as a whole. Each data group has its own lock object, so a load
 * into one group does not hold up reads of another.
 */
package hk.renronor.smv.androidlibrary.bg.data.runtimedata;

import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetClientInformationDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetClientVehicleTypeDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetEnumTranslateDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetQueueDirectionListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetRoadListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetServiceListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetTollListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetVehicleInformationDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.Language;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RuntimeData {
    /**
     * Space keys for the client and driver stores; any other string also works as a key and gets
     * stores of its own.
     */
    public static final String DEFAULT_SPACE_CLIENT = "CLIENT";
    public static final String DEFAULT_SPACE_DRIVER = "DRIVER";

    /**
     * The Common and Client maps are independent, so a space may have a Common store without a
     * Client store or the reverse.
     */
    private static HashMap<String, IRuntimeDataCommon> sCommons = new HashMap<>();
    private static HashMap<String, IRuntimeDataClient> sClients = new HashMap<>();

    /**
     * Creates an empty Common the first time a key is seen. Later calls with an equal key return
     * that same instance, so data loaded through one caller is visible to every caller using the
     * key. HashMap accepts a null key, so null also gets its own store.
     */
    public static IRuntimeDataCommon getCommon(String space) {
        if (!sCommons.containsKey(space))
            sCommons.put(space, new Common());
        return sCommons.get(space);
    }

    /**
     * Same get-or-create rule as getCommon, applied to the separate client map.
     */
    public static IRuntimeDataClient getClient(String space) {
        if (!sClients.containsKey(space))
            sClients.put(space, new Client());
        return sClients.get(space);
    }

    /**
     * Lookup tables keyed by id, filled from list DTOs. Each setter clears its group's maps and
     * refills them while holding the group's lock, and each reader takes the same lock, so readers
     * wait while a load is in progress. LinkedHashMap keeps items in the order they appear in the
     * DTO.
     */
    private static class Common implements IRuntimeDataCommon {
        /**
         * One lock per data group; the group's setter and every reader of its maps synchronize on
         * it. Area, region and district share DISTRICT_LOCK because a single setDistrict fills all
         * three maps.
         */
        private final Object DISTRICT_LOCK = new Object();
        private final Object SERVICE_LOCK = new Object();
        private final Object ROAD_LOCK = new Object();
        private final Object TOLL_LOCK = new Object();
        private final Object QUEUEDIRECTION_LOCK = new Object();
        private final Object ENUMTRANSLATE_LOCK = new Object();
        private final Object VEHICLEINFORMATION_LOCK = new Object();

        /**
         * Area, region and district indexes flattened from the nested DTO, so a region or district
         * can be found by id without walking its parents.
         */
        private LinkedHashMap<Integer, GetDistrictListDTO.Area> sAreaMap = new LinkedHashMap<>();
        private LinkedHashMap<Integer, GetDistrictListDTO.Region> sRegionMap = new LinkedHashMap<>();
        private LinkedHashMap<Integer, GetDistrictListDTO.District> sDistrictMap = new LinkedHashMap<>();
        private LinkedHashMap<Integer, GetServiceListDTO.ServiceGroup> sServiceGroupMap = new LinkedHashMap<>();
        private LinkedHashMap<Integer, GetServiceListDTO.Service> sServiceMap = new LinkedHashMap<>();
        private LinkedHashMap<Integer, GetRoadListDTO.Road> sRoadMap = new LinkedHashMap<>();
        private LinkedHashMap<Integer, GetTollListDTO.Toll> sTollMap = new LinkedHashMap<>();
        private LinkedHashMap<Integer, GetQueueDirectionListDTO.QueueDirection> sQueueDirectionMap = new LinkedHashMap<>();
        /**
         * Maps type, then name, then language, to the translated text.
         */
        private LinkedHashMap<String, LinkedHashMap<String, HashMap<Language, String>>> sEnumTranslateMap = new LinkedHashMap<>();
        /**
         * Vehicle types are keyed by their type string; vehicle models are keyed by numeric id in
         * the map below.
         */
        private LinkedHashMap<String, GetVehicleInformationDTO.VehicleTypeInformation> sVehicleTypeMap = new LinkedHashMap<>();
        private LinkedHashMap<Integer, GetVehicleInformationDTO.VehicleModelInformation> sVehicleModelMap = new LinkedHashMap<>();

        @Override
        public void setDistrict(GetDistrictListDTO getDistrictListDTO) {
            // Clearing first means items absent from the new DTO disappear. Example: area 1
            // holding region 10, which holds districts 100 and 101, gives area keys {1}, region
            // keys {10} and district keys {100, 101}. If an id repeats, the later item replaces
            // the value but the key keeps its first position. A null DTO throws
            // NullPointerException after the clear, leaving the maps empty.
            synchronized (DISTRICT_LOCK) {
                sAreaMap.clear();
                sRegionMap.clear();
                sDistrictMap.clear();
                for (GetDistrictListDTO.Area area : getDistrictListDTO.areas) {
                    sAreaMap.put(area.areaId, area);
                    for (GetDistrictListDTO.Region region : area.regions) {
                        sRegionMap.put(region.regionId, region);
                        for (GetDistrictListDTO.District district : region.districts)
                            sDistrictMap.put(district.districtId, district);
                    }
                }
            }
        }

        @Override
        public void setService(GetServiceListDTO getServiceListDTO) {
            // Uses the same two-level flattening as setDistrict. If two groups list the same
            // serviceId, the Service from the later group is the one left in sServiceMap.
            synchronized (SERVICE_LOCK) {
                sServiceGroupMap.clear();
                sServiceMap.clear();
                for (GetServiceListDTO.ServiceGroup serviceGroup : getServiceListDTO.serviceGroups) {
                    sServiceGroupMap.put(serviceGroup.serviceGroupId, serviceGroup);
                    for (GetServiceListDTO.Service service : serviceGroup.services)
                        sServiceMap.put(service.serviceId, service);
                }
            }
        }

        @Override
        public void setRoad(GetRoadListDTO getRoadListDTO) {
            // Replaces all roads; when a roadId repeats in the DTO, the last road with that id is
            // kept.
            synchronized (ROAD_LOCK) {
                sRoadMap.clear();
                for (GetRoadListDTO.Road road : getRoadListDTO.roads)
                    sRoadMap.put(road.roadId, road);
            }
        }

        @Override
        public void setToll(GetTollListDTO getTollListDTO) {
            // Replaces all tolls; a repeated tollId keeps the last toll with that id.
            synchronized (TOLL_LOCK) {
                sTollMap.clear();
                for (GetTollListDTO.Toll toll : getTollListDTO.tolls)
                    sTollMap.put(toll.tollId, toll);
            }
        }

        @Override
        public void setQueueDirection(GetQueueDirectionListDTO getQueueDirectionListDTO) {
            // Replaces all queue directions; a repeated queueDirectionId keeps the last entry with
            // that id.
            synchronized (QUEUEDIRECTION_LOCK) {
                sQueueDirectionMap.clear();
                for (GetQueueDirectionListDTO.QueueDirection queueDirection : getQueueDirectionListDTO.queueDirections)
                    sQueueDirectionMap.put(queueDirection.queueDirectionId, queueDirection);
            }
        }

        @Override
        public void setEnumTranslate(GetEnumTranslateDTO getEnumTranslateDTO) {
            // Builds the three-level map from a flat list of rows. Example: rows (type T, name A,
            // language L1, value x) and (T, A, L2, y) give T → A → {L1: x, L2: y}. A second row
            // with the same type, name and language overwrites the earlier value.
            synchronized (ENUMTRANSLATE_LOCK) {
                sEnumTranslateMap.clear();
                for (GetEnumTranslateDTO.EnumTranslate enumTranslate : getEnumTranslateDTO.enumTranslates) {
                    // A type seen for the first time gets a new name map here. The put at the end
                    // of the loop is what stores that new map, and it re-stores an existing map
                    // unchanged.
                    LinkedHashMap<String, HashMap<Language, String>> nameMap = sEnumTranslateMap.get(enumTranslate.type);
                    if (nameMap == null)
                        nameMap = new LinkedHashMap<>();

                    // The same get-or-create step, one level down, for the name's language map.
                    HashMap<Language, String> languageMap = nameMap.get(enumTranslate.name);
                    if (languageMap == null)
                        languageMap = new HashMap<>();
                    languageMap.put(enumTranslate.language, enumTranslate.value);

                    nameMap.put(enumTranslate.name, languageMap);
                    sEnumTranslateMap.put(enumTranslate.type, nameMap);
                }
            }
        }

        @Override
        public void setVehicleInformation(GetVehicleInformationDTO getVehicleInformationDTO) {
            // Types and models are separate lists in the DTO and fill independent maps, but both
            // maps are cleared together so neither keeps entries from an older load.
            synchronized (VEHICLEINFORMATION_LOCK) {
                sVehicleTypeMap.clear();
                sVehicleModelMap.clear();
                for (GetVehicleInformationDTO.VehicleTypeInformation vehicleTypeInformation : getVehicleInformationDTO.vehicleTypeInformations)
                    sVehicleTypeMap.put(vehicleTypeInformation.type, vehicleTypeInformation);
                for (GetVehicleInformationDTO.VehicleModelInformation vehicleModelInformation : getVehicleInformationDTO.vehicleModelInformations)
                    sVehicleModelMap.put(vehicleModelInformation.vehicleModelId, vehicleModelInformation);
            }
        }

        /**
         * The lock covers taking a copy of the values. The returned collection is a snapshot, so
         * a later load does not change it while it is being iterated.
         */
        @Override
        public Collection<GetDistrictListDTO.Area> listArea() {
            synchronized (DISTRICT_LOCK) {
                return new ArrayList<>(sAreaMap.values());
            }
        }

        @Override
        public Collection<GetDistrictListDTO.Region> listRegion() {
            // Regions from every area in one list, in the order they were met while walking the
            // areas during setDistrict.
            synchronized (DISTRICT_LOCK) {
                return new ArrayList<>(sRegionMap.values());
            }
        }

        @Override
        public Collection<GetDistrictListDTO.District> listDistrict() {
            // Districts from all regions of all areas in one list, in walk order.
            synchronized (DISTRICT_LOCK) {
                return new ArrayList<>(sDistrictMap.values());
            }
        }

        @Override
        public Collection<GetServiceListDTO.ServiceGroup> listServiceGroup() {
            // Returns a snapshot of the groups; each group still carries its own services list
            // from the DTO.
            synchronized (SERVICE_LOCK) {
                return new ArrayList<>(sServiceGroupMap.values());
            }
        }

        @Override
        public Collection<GetServiceListDTO.Service> listService() {
            // Returns services from every group in one flat list.
            synchronized (SERVICE_LOCK) {
                return new ArrayList<>(sServiceMap.values());
            }
        }

        @Override
        public Collection<GetRoadListDTO.Road> listRoad() {
            synchronized (ROAD_LOCK) {
                return new ArrayList<>(sRoadMap.values());
            }
        }

        @Override
        public Collection<GetTollListDTO.Toll> listToll() {
            synchronized (TOLL_LOCK) {
                return new ArrayList<>(sTollMap.values());
            }
        }

        @Override
        public Collection<GetQueueDirectionListDTO.QueueDirection> listQueueDirection() {
            synchronized (QUEUEDIRECTION_LOCK) {
                return new ArrayList<>(sQueueDirectionMap.values());
            }
        }

        @Override
        public Collection<LinkedHashMap<String, HashMap<Language, String>>> listEnumTranslate() {
            // Only the outer list is new. The inner name maps are the stored objects, but the next
            // setEnumTranslate builds fresh inner maps, so those already returned keep their old
            // contents.
            synchronized (ENUMTRANSLATE_LOCK) {
                return new ArrayList<>(sEnumTranslateMap.values());
            }
        }

        @Override
        public Collection<GetVehicleInformationDTO.VehicleTypeInformation> listVehicleTypeInformation() {
            synchronized (VEHICLEINFORMATION_LOCK) {
                // Returns types in DTO order; the type-string keys are not included.
                return new ArrayList<>(sVehicleTypeMap.values());
            }
        }

        @Override
        public Collection<GetVehicleInformationDTO.VehicleModelInformation> listVehicleModelInformation() {
            synchronized (VEHICLEINFORMATION_LOCK) {
                return new ArrayList<>(sVehicleModelMap.values());
            }
        }

        @Override
        public GetDistrictListDTO.Area getArea(int areaId) {
            // Returns null for an id that was not in the last load, or before any load. The
            // returned object is the stored item itself.
            synchronized (DISTRICT_LOCK) {
                return sAreaMap.get(areaId);
            }
        }

        @Override
        public GetDistrictListDTO.Region getRegion(int regionId) {
            // Finds regions of any area, because setDistrict merges them into one map.
            synchronized (DISTRICT_LOCK) {
                return sRegionMap.get(regionId);
            }
        }

        @Override
        public GetDistrictListDTO.District getDistrict(int districtId) {
            // Finds districts of any region, for the same reason.
            synchronized (DISTRICT_LOCK) {
                return sDistrictMap.get(districtId);
            }
        }

        @Override
        public GetServiceListDTO.ServiceGroup getServiceGroup(int serviceGroupId) {
            synchronized (SERVICE_LOCK) {
                // Returns null when the id is unknown or services have not been loaded yet.
                return sServiceGroupMap.get(serviceGroupId);
            }
        }

        @Override
        public GetServiceListDTO.Service getService(int serviceId) {
            synchronized (SERVICE_LOCK) {
                return sServiceMap.get(serviceId);
            }
        }

        @Override
        public GetRoadListDTO.Road getRoad(int roadId) {
            synchronized (ROAD_LOCK) {
                // Returns null when the id is unknown or roads have not been loaded yet.
                return sRoadMap.get(roadId);
            }
        }

        @Override
        public GetTollListDTO.Toll getToll(int tollId) {
            synchronized (TOLL_LOCK) {
                // Returns null when the id is unknown or tolls have not been loaded yet.
                return sTollMap.get(tollId);
            }
        }


        @Override
        public GetQueueDirectionListDTO.QueueDirection getQueueDirection(int queueDirectionId) {
            synchronized (QUEUEDIRECTION_LOCK) {
                // Returns null when the id is unknown or queue directions have not been loaded
                // yet.
                return sQueueDirectionMap.get(queueDirectionId);
            }
        }

        @Override
        public String getEnumTranslate(String type, String name, Language language) {
            // Walks type, then name, then language. A miss at any level gives null. Example: if
            // type T has name A only in language L1, asking for L2 returns null even though T and
            // A exist.
            synchronized (ENUMTRANSLATE_LOCK) {
                LinkedHashMap<String, HashMap<Language, String>> nameMap = sEnumTranslateMap.get(type);
                if (nameMap != null) {
                    HashMap<Language, String> languageMap = nameMap.get(name);
                    if (languageMap != null)
                        return languageMap.get(language);
                }
                return null;
            }
        }

        @Override
        public GetVehicleInformationDTO.VehicleTypeInformation getVehicleTypeInformation(String type) {
            synchronized (VEHICLEINFORMATION_LOCK) {
                // Matches the type string exactly; returns null when the type is absent or vehicle
                // information has not been loaded yet.
                return sVehicleTypeMap.get(type);
            }
        }

        @Override
        public GetVehicleInformationDTO.VehicleModelInformation getVehicleModelInformation(int vehicleModelId) {
            synchronized (VEHICLEINFORMATION_LOCK) {
                // Returns null when the model id is absent or vehicle information has not been
                // loaded yet.
                return sVehicleModelMap.get(vehicleModelId);
            }
        }

    }

    /**
     * Per-space client settings. Unlike Common, the setters keep the DTO's own list and map
     * objects instead of copying items into new containers, and the list methods hand those same
     * objects back.
     */
    private static class Client implements IRuntimeDataClient {
        /**
         * Vehicle types and client information load separately, so each has its own lock. All
         * fields set by setClientInformation share one lock so they are replaced together.
         */
        private final Object CLIENTVEHICLETYPES_LOCK = new Object();
        private final Object CLIENTINFORMATION_LOCK = new Object();

        /**
         * Defaults before any load are empty lists and maps, an empty phone number and zero
         * seconds. Getters therefore return empty values, null text or zero rather than failing.
         */
        private List<String> sClientVehicleTypes = new ArrayList<>();
        private String sClientCustomerPhoneNumber = "";
        private Map<String, String> sClientTermsAndConditions = new HashMap<>();
        private Map<String, String> sClientPrivacyPolicy = new HashMap<>();
        private Map<String, String> sClientChargingTable = new HashMap<>();
        private List<Integer> sClientTimeslotSegmentation = new ArrayList<>();
        private int sClientTimeslotAutoAddInSecond = 0;

        @Override
        public void setClientVehicleTypes(GetClientVehicleTypeDTO getClientVehicleTypeDTO) {
            synchronized (CLIENTVEHICLETYPES_LOCK) {
                // Replaces the whole reference, so the previous list is dropped rather than merged
                // with the new one.
                sClientVehicleTypes = getClientVehicleTypeDTO.vehicleTypes;
            }
        }

        @Override
        public void setClientInformation(GetClientInformationDTO getClientInformationDTO) {
            // All six fields are swapped while holding one lock, so a reader taking
            // CLIENTINFORMATION_LOCK sees values that all come from a single DTO.
            synchronized (CLIENTINFORMATION_LOCK) {
                sClientCustomerPhoneNumber = getClientInformationDTO.customerPhoneNumber;
                sClientTermsAndConditions = getClientInformationDTO.termsAndConditions;
                sClientPrivacyPolicy = getClientInformationDTO.privacyPolicy;
                sClientChargingTable = getClientInformationDTO.chargingTable;
                sClientTimeslotSegmentation = getClientInformationDTO.timeslotSegmentation;
                sClientTimeslotAutoAddInSecond = getClientInformationDTO.timeslotAutoAddInSecond;
            }
        }

        @Override
        public Collection<String> listClientVehicleTypes() {
            synchronized (CLIENTVEHICLETYPES_LOCK) {
                // Returns the stored list object itself, not a snapshot as Common's list methods
                // do.
                return sClientVehicleTypes;
            }
        }

        @Override
        public Collection<Integer> listClientTimeslotSegmentation() {
            synchronized (CLIENTINFORMATION_LOCK) {
                // Also returns the stored list object; it is replaced as a whole by the next
                // setClientInformation.
                return sClientTimeslotSegmentation;
            }
        }

        @Override
        public String getClientCustomerPhoneNumber() {
            synchronized (CLIENTINFORMATION_LOCK) {
                return sClientCustomerPhoneNumber;
            }
        }

        @Override
        public String getClientTermsAndConditions(Language language) {
            synchronized (CLIENTINFORMATION_LOCK) {
                // The map is keyed by the language's toString() text, not by the Language object,
                // so the DTO's keys must match that text exactly. A missing key returns null, and
                // a null language throws NullPointerException.
                return sClientTermsAndConditions.get(language.toString());
            }
        }

        @Override
        public String getClientPrivacyPolicy(Language language) {
            synchronized (CLIENTINFORMATION_LOCK) {
                // Uses the same toString() key rule as getClientTermsAndConditions.
                return sClientPrivacyPolicy.get(language.toString());
            }
        }

        @Override
        public String getClientChargingTable(Language language) {
            synchronized (CLIENTINFORMATION_LOCK) {
                // Uses the same toString() key rule as getClientTermsAndConditions.
                return sClientChargingTable.get(language.toString());
            }
        }

        @Override
        public int getClientTimeslotAutoAddInSecond() {
            synchronized (CLIENTINFORMATION_LOCK) {
                // Stays zero until setClientInformation has run.
                return sClientTimeslotAutoAddInSecond;
            }
        }

    }
}
