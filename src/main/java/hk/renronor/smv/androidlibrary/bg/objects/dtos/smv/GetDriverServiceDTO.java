/*
 * Wraps a top-level JSON array of integer service ids, bound whole through the single-argument
 * creator.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

public class GetDriverServiceDTO {

    public final List<Integer> serviceIds;

    @JsonCreator
    public GetDriverServiceDTO(List<Integer> serviceIds) {
        this.serviceIds = serviceIds;
    }

}
