/*
 * Holds the single code string returned by the server.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

public class GetDriverCodeDTO {

    public String code;

}
