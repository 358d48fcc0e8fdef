package hk.renronor.smv.androidlibrary.bg.comparators;

import hk.renronor.smv.androidlibrary.bg.objects.common.Order;

import java.util.Comparator;

/**
 * Ascending booking date, earlier first.
 */
public class OrderBookingDateComparator implements Comparator<Order> {
    @Override
    public int compare(Order _a, Order _b) {
        // The long difference is cast to int, which keeps the right sign only while the gap fits
        // in an int.
        return (int) (_a.bookingDate - _b.bookingDate); // _a first
    }
}
