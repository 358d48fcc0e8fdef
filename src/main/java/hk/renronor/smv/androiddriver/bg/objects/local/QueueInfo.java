/*
 * Turns a driver-queue reply into an immutable snapshot of plain fields for the rest of the app. A
 * null reply yields a placeholder marked as updating, with -1 for the region and position and
 * empty lists, so readers can tell a pending state from a real queue. Otherwise the queue entries
 * are flattened into one origin region and a list of destination regions. Missing position data
 * falls back to the same defaults as the placeholder.
 */
package hk.renronor.smv.androiddriver.bg.objects.local;

import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverQueueDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QueueInfo {
    /**
     * True only for the placeholder built from a null reply.
     */
    public final boolean updating;
    public final boolean queuing;
    public final boolean rollbackable;
    public final boolean departedSchedully;
    public final Date createDate;
    public final int originRegionId;
    public final List<Integer> destinationRegionIds;
    public final int globalPosition;
    public final List<GetDriverQueueDTO.Position.CarrierPosition> carrierPositions;

    public QueueInfo(GetDriverQueueDTO queueDTO) {
        // With no reply every field gets a default, and createDate is the moment of construction
        // rather than a server time.
        if (queueDTO == null) {
            this.updating = true;
            this.queuing = false;
            this.rollbackable = false;
            this.departedSchedully = false;
            this.createDate = new Date();
            this.originRegionId = -1;
            this.destinationRegionIds = new ArrayList<>();
            this.globalPosition = -1;
            this.carrierPositions = new ArrayList<>();
        } else {
            List<Integer> destinationRegionIds = new ArrayList<>();
            int originRegionId = -1;
            if (queueDTO.queue != null) {
                // Each entry appends its target region in order, while the origin is overwritten
                // on each pass, so the last entry's start region wins. For example, entries (1→5)
                // and (2→7) give origin 2 and destinations [5, 7]. With no entries the origin
                // stays -1.
                for (GetDriverQueueDTO.Queue q : queueDTO.queue) {
                    originRegionId = q.startRegionId;
                    destinationRegionIds.add(q.targetRegionId);
                }
            }

            this.updating = false;
            this.queuing = queueDTO.queuing;
            this.rollbackable = queueDTO.rollbackable;
            this.departedSchedully = queueDTO.departedSchedully;
            // The reply time is in seconds and Date takes milliseconds, e.g. 1500000000 becomes
            // 1500000000000.
            this.createDate = new Date(queueDTO.createDate * 1000L);
            this.originRegionId = originRegionId;
            this.destinationRegionIds = destinationRegionIds;
            this.globalPosition = queueDTO.position != null ? queueDTO.position.globalPosition : -1;
            // The reply's own list reference is stored, not a new list.
            this.carrierPositions = queueDTO.position != null ? queueDTO.position.carrierPositions : new ArrayList<>();
        }
    }

    @Override
    public String toString() {
        return "QueueInfo{" +
                "updating=" + updating +
                ", queuing=" + queuing +
                ", createDate=" + createDate +
                ", originRegionId=" + originRegionId +
                '}';
    }
}
