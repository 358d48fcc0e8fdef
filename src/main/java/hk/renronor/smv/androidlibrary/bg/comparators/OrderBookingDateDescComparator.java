/*
 * Sorts orders by booking date, newest first, by swapping the operands of Long.compare.
 */
package hk.renronor.smv.androidlibrary.bg.comparators;

import hk.renronor.smv.androidlibrary.bg.objects.common.Order;

import java.util.Comparator;

public class OrderBookingDateDescComparator implements Comparator<Order> {
    @Override
    public int compare(Order _a, Order _b) {
          return Long.compare(_b.bookingDate, _a.bookingDate);
    }
}
