/*
 * Extends the order index with a start and end time and an assignable reason, and defines equality
 * on those three values only.
 */
package hk.renronor.smv.androidlibrary.bg.objects.common;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderAssignableReason;

public class OrderIndexAcceptable extends OrderIndex {

    public long startTime;
    public long endTime;

    public OrderAssignableReason reason;

    /**
     * orderId and lastChangeTime are not compared, so entries for different orders with the same
     * reason and time window are equal. The instanceof check also lets subclass instances compare
     * equal to this class.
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

        // A null reason equals only another null reason.
        return ((this.reason == null ? toBeCompared.reason == null : this.reason.equals(toBeCompared.reason))
                && toBeCompared.startTime == this.startTime
                && toBeCompared.endTime == this.endTime);
    }

    /**
     * Combines the same three fields as equals, so equal objects hash alike. Each long is folded
     * to an int by XOR of its high and low halves, as Long.hashCode does; for example, startTime 1
     * gives 1.
     */
    @Override
    public int hashCode() {
        int result = (reason == null) ? 0 : reason.hashCode();
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        return result;
    }
}
