/*
 * Extends Coordinate with a float accuracy and a provider string.
 */
package hk.renronor.smv.androidlibrary.bg.objects.common;

public class CoordinateRange extends Coordinate {

    public float accuracy;

    public String provider;

    /**
     * Constructors chain down to the three-argument one, so omitted values default to latitude and
     * longitude 0, accuracy 0 and provider null. The four-argument form calls Coordinate directly
     * and sets both extras.
     */
    public CoordinateRange() {
        this(0D, 0D);
    }

    public CoordinateRange(double latitude, double longitude) {
        this(latitude, longitude, 0F);
    }

    public CoordinateRange(double latitude, double longitude, float accuracy) {
        super(latitude, longitude);
        this.accuracy = accuracy;
    }

    public CoordinateRange(double latitude, double longitude, float accuracy, String provider) {
        super(latitude, longitude);
        this.accuracy = accuracy;
        this.provider = provider;
    }

}
