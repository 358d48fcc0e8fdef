/*
 * Single success flag, used as the base class of PostDriverQueueDTO.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common;

public class BooleanResultDTO {

    public boolean success;
}
