package hk.renronor.smv.androidlibrary.bg.objects.common;

/**
 * A point given by latitude and longitude; (0, 0) stands for no point at all.
 */
public class Coordinate {

    public double latitude;

    public double longitude;

    /**
     * The no-argument form gives (0, 0), so a new Coordinate counts as empty until both fields are
     * set.
     */
    public Coordinate() {
        this(0D, 0D);
    }

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * True when the coordinate carries no real point, i.e. it still sits on (0, 0).
     */
    public boolean emptyIsland() {
        return latitude == 0D && longitude == 0D;
    }

}
