/*
 * Wraps a top-level JSON array of vehicle-type strings, bound whole through the single-argument
 * creator into a final field.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

public class GetClientVehicleTypeDTO {

    public final List<String> vehicleTypes;

    @JsonCreator
    public GetClientVehicleTypeDTO(List<String> vehicleTypes) {
        this.vehicleTypes = vehicleTypes;
    }

}
