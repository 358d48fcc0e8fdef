/*
 * One location reading for order tracking: an availability flag, a time, coordinates and an
 * integer accuracy.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

public class GetClientOrderTrackingDTO {

    public boolean locationAvailable;
    public long locationTime;
    public double latitude;
    public double longitude;
    public int accuracy;

}
