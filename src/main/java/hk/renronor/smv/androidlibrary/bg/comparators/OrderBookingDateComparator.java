package hk.renronor.smv.androidlibrary.bg.comparators;

import hk.renronor.smv.androidlibrary.bg.objects.common.Order;

import java.util.Comparator;

/**
 * Ascending booking date, earlier first.
 */
public class OrderBookingDateComparator implements Comparator<Order> {
    @Override
    public int compare(Order _a, Order _b) {
        // The long values are compared directly, which keeps the right sign for any gap.
        return Long.compare(_a.bookingDate, _b.bookingDate); // _a first
    }
}
