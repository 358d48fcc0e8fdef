/*
 * Carries a server error as a numeric code plus a message.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

public class APIErrorDTO {

    public int errorCode;
    public String errorMessage;

}
