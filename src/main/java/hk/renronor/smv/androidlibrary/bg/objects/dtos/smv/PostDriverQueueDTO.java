/*
 * Adds an isRollback flag to the inherited success flag for driver queue replies.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.BooleanResultDTO;

public class PostDriverQueueDTO extends BooleanResultDTO {

    public boolean isRollback;
}
