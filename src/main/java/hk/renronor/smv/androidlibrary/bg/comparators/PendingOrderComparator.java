package hk.renronor.smv.androidlibrary.bg.comparators;

import hk.renronor.smv.androidlibrary.bg.objects.local.PendingOrder;

import java.util.Comparator;

/**
 * Descending priority, the highest priority fetched first.
 */
public class PendingOrderComparator implements Comparator<PendingOrder> {
    @Override
    public int compare(PendingOrder _a, PendingOrder _b) {
        // The arguments are swapped to get descending order. Double.compare also orders NaN and
        // -0.0 consistently.
        return Double.compare(_b.priority, _a.priority); // higher priority first
    }
}
