/*
 * Wraps a top-level JSON array of vehicles, bound through the single-argument creator. Each
 * vehicle reads its id from Vehicle_Id, holds type and license as strings, and holds model id and
 * year as ints.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GetDriverVehicleDTO {

    public final List<Vehicle> vehicles;

    @JsonCreator
    public GetDriverVehicleDTO(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    public static class Vehicle {

        @JsonProperty("Vehicle_Id")
        public int vehicleId;

        public String type;

        public String license;

        public int vehicleModelId;

        public int manufactureYear;

    }

}
