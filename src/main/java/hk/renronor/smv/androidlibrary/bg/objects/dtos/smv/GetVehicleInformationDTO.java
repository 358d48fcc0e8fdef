/*
 * Holds a vehicle information reply as two lists, one of vehicle types with passenger counts and
 * one of vehicle models, each entry carrying a vehicleModelClass string.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GetVehicleInformationDTO {

    public List<VehicleTypeInformation> vehicleTypeInformations;
    public List<VehicleModelInformation> vehicleModelInformations;

    public static class VehicleTypeInformation {
        public String type;
        public String vehicleModelClass;
        public int passengers;
    }

    public static class VehicleModelInformation {
        /**
         * The JSON key is pinned to VehicleModel_Id; the other fields here carry no annotation.
         */
        @JsonProperty("VehicleModel_Id")
        public int vehicleModelId;
        public String vehicleMakerName;
        public String model;
        public String vehicleModelClass;
    }

}
