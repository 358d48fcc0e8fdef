/*
 * Binds the driver's queue state: the start/target region pairs queued for, status flags, a
 * creation time and the driver's position. The position gives one global number and, for each
 * carrier, a position overall and a position among the same vehicle type.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class GetDriverQueueDTO {

    public List<Queue> queue;

    public long createDate;
    public boolean queuing;
    public boolean rollbackable;
    public boolean departedSchedully;
    public Position position;

    public static class Queue {

        public int startRegionId;
        public int targetRegionId;

    }

    public static class Position {

        public int globalPosition;
        public List<CarrierPosition> carrierPositions;

        public static class CarrierPosition {

            @JsonProperty("Carrier_Id")
            public int carrierId;

            public Map<String, String> name;
            public int position;
            public int positionInSameVehicleType;

        }

    }

}
