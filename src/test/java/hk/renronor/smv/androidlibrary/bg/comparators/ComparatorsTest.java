/*
 * Sorts small lists with two comparators and checks the resulting order: pending orders by the
 * third constructor value from highest down, and notice comments by creation date from newest to
 * oldest.
 */
package hk.renronor.smv.androidlibrary.bg.comparators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hk.renronor.smv.androiddriver.bg.comparators.NoticeComparator;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.github.GetGistsCommentsDTO;
import hk.renronor.smv.androidlibrary.bg.objects.local.PendingOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ComparatorsTest {

    @Test
    public void pendingOrdersHighestPriorityFirst() {
        List<PendingOrder> list = new ArrayList<>(Arrays.asList(
                new PendingOrder(1, 0, 0.1), new PendingOrder(2, 0, 1000.0), new PendingOrder(3, 0, 0.5)));
        // Order ids 1, 2 and 3 carry 0.1, 1000.0 and 0.5, so sorting highest first must give 2, 3,
        // 1.
        Collections.sort(list, new PendingOrderComparator());
        assertEquals(Arrays.asList(2L, 3L, 1L), Arrays.asList(list.get(0).orderId, list.get(1).orderId, list.get(2).orderId));
    }

    @Test
    public void noticesNewestFirstUndatedLast() {
        List<GetGistsCommentsDTO.Comment> list = new ArrayList<>();
        for (Long time : Arrays.asList(1000L, null, 3000L, 2000L)) {
            GetGistsCommentsDTO.Comment c = new GetGistsCommentsDTO.Comment();
            // A null time leaves createAt null, which is the undated case.
            c.createAt = time == null ? null : new Date(time);
            list.add(c);
        }
        Collections.sort(list, new NoticeComparator());
        assertEquals(3000L, list.get(0).createAt.getTime());
        assertEquals(2000L, list.get(1).createAt.getTime());
        assertEquals(1000L, list.get(2).createAt.getTime());
        // The single undated comment must sort after every dated one.
        assertNull(list.get(3).createAt);
    }
}
