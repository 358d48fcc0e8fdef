package hk.renronor.smv.androidlibrary.bg.objects.common;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderAssignableReason;

/**
 * Order offered for acceptance within a time window, with the reason it can be assigned.
 */
public class OrderIndexAcceptable extends OrderIndex {

    public long startTime;
    public long endTime;

    public OrderAssignableReason reason;

    /**
     * Equality ignores orderId and lastChangeTime; only reason and the time window are compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof OrderIndexAcceptable)) {
            return false;
        }

        OrderIndexAcceptable toBeCompared = (OrderIndexAcceptable) obj;

        // Throws NullPointerException when the other object's reason is null.
        return (toBeCompared.reason.equals(this.reason)
                && toBeCompared.startTime == this.startTime
                && toBeCompared.endTime == this.endTime);
    }
}
