/*
 * Smallest order record: the order id, read from and written to the JSON key Order_Id, and the
 * last change time. Order and OrderIndexAcceptable extend it.
 */
package hk.renronor.smv.androidlibrary.bg.objects.common;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OrderIndex {

    @JsonProperty("Order_Id")
    public long orderId;

    public long lastChangeTime;

}
