/*
 * Server time as a long utcTime with an int timeZoneOffset.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

public class GetTimeDTO {

    public long utcTime;
    public int timeZoneOffset;

}
