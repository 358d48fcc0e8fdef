package hk.renronor.smv.androidlibrary.bg.objects.local;

/**
 * One stop of an order under construction: its district, place name, address and point.
 */
public class OrderWhere {

    public final int districtId;
    public final String name;
    public final String address;
    /**
     * Latitude comes before longitude here, the opposite of GeoUtil's argument order.
     */
    public final double latitude;
    public final double longitude;

    public OrderWhere(int districtId, String name, String address, double latitude, double longitude) {
        this.districtId = districtId;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

}
