/*
 * Lists the driver's acceptable orders, read from the capitalised key Acceptable. If the key is
 * missing, the list stays null.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonProperty;

import hk.renronor.smv.androidlibrary.bg.objects.common.OrderIndexAcceptable;

import java.util.List;

public class GetDriverCurrentOrderDTO {

    @JsonProperty("Acceptable")
    public List<OrderIndexAcceptable> acceptables;

}
