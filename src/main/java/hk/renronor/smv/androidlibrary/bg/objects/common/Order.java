/*
 * Models an order as a Jackson-bound data object with public fields and no accessors, converted to
 * and from JSON through the shared mapper from DefaultObjectMapper. It inherits the id and last
 * change time from OrderIndex. Related data is grouped into static nested classes for estimate,
 * carrier, vehicle, driver, customer, charges, roads, districts and price list remarks. The nested
 * classes are static so Jackson can create them without an enclosing Order instance.
 */
package hk.renronor.smv.androidlibrary.bg.objects.common;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderEstimateSource;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderPaymentMethod;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderStatus;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderThrough;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderType;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.RoadDirection;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class Order extends OrderIndex {

    /**
     * Writes the whole order, nested objects and lists included, as one JSON string; a failure
     * surfaces as JsonProcessingException.
     */
    public static String serialization(Order entry) throws JsonProcessingException {
        return DefaultObjectMapper.get().writeValueAsString(entry);
    }

    /**
     * Reverse of serialization. Keys absent from the JSON leave their fields at defaults, so
     * primitives read 0 or false and objects and lists stay null.
     */
    public static Order deserialization(String json) throws IOException {
        return DefaultObjectMapper.get().readValue(json, Order.class);
    }

    public OrderType type;
    public OrderThrough through;
    public OrderStatus status;

    public int hourly;
    public int driverId;
    public int passengers;
    public boolean simpleCancel;
    public String phoneNumber;
    public String remarks;
    public String driverCancelReason;
    public String customerCancelReason;
    public String assignReason;
    public String vehicleType;

    /**
     * Times are held as plain long values with no conversion here; their unit is whatever the JSON
     * producer used.
     */
    public long createDate;
    public long arriveTime;
    public long finishTime;
    public long assignTime;
    public long bookingDate;
    public long contactTime;
    public long rollbackExpireTime;
    public long doubleConfirmTime;

    public float amount;
    /**
     * Integer lists kept exactly as the JSON gives them, and null when the key is absent.
     */
    public List<Integer> tolls;
    public List<Integer> services;

    public OrderEstimate estimation;
    public OrderCarrier carrier;
    public OrderVehicle vehicle;
    public OrderDriver driver;
    public OrderPaymentMethod paymentMethod;
    public OrderCustomer customer;

    public List<OrderCharge> charges;
    public List<OrderRoad> roads;
    public List<OrderDistrict> districts;
    public List<OrderPricelistRemark> pricelistRemarks;

    public static class OrderEstimate {

        public OrderEstimateSource source;

        public int distance;
        public int duration;
        public int durationInPractice;

        public String polyline;

    }

    public static class OrderCarrier {

        /**
         * The JSON key for this id is Carrier_Id rather than the field name; the vehicle, driver
         * and customer ids below follow the same pattern.
         */
        @JsonProperty("Carrier_Id")
        public int carrierId;

        public String phoneNumber;

        /**
         * Name stored as a string-keyed map rather than a single string, so callers pick the entry
         * they need.
         */
        public Map<String, String> name;
    }

    public static class OrderVehicle {

        @JsonProperty("Vehicle_Id")
        public int vehicleId;

        public String type;
        public String model;
        public String license;
    }

    public static class OrderDriver {

        @JsonProperty("Driver_Id")
        public int driverId;

        public String phoneNumber;
        public String nickName;
    }

    public static class OrderCustomer {

        @JsonProperty("Customer_Id")
        public int customerId;

        public String name;
        public String type;
        public String businessName;
        public boolean returned;
    }

    public static class OrderCharge {

        public float value;
        public boolean quote;

        public String item;
        public Map<String, String> name;
    }

    public static class OrderRoad {

        public int roadId;
        public int sequence;

        public RoadDirection roadDirection;
    }

    public static class OrderDistrict {

        public int sequence;
        public int districtId;

        public String address;
        public String contact;
        public String name;
        public String recipient;

        /**
         * Reuses the shared Coordinate type, so each district entry carries its own position.
         */
        public Coordinate coordinate;
    }

    public static class OrderPricelistRemark {

        public int from;
        public int to;

        public Map<String, String> remark;
    }

}
