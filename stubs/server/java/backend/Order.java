package backend;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Backend stand-in: an order as the stand-in keeps it. Holds what the driver statistics read; the
 * ordering handlers add the rest of what they keep.
 */
public class Order {
    @JsonProperty("Order_Id")
    public long orderId;
    public long lastChangeTime;
    /** An OrderStatus name. */
    public String status;
    /** Account id of the assigned driver, 0 while none. */
    public long driverId;
    public int carrierId;
    /** Seconds; set when the order is Completed. */
    public long finishTime;
    public float amount;
}
