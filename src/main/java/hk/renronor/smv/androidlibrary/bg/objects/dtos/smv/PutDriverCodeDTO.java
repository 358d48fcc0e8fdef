/*
 * Holds a driver code reply: a result flag and a code string.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

public class PutDriverCodeDTO {

    public boolean result;
    public String code;

}
