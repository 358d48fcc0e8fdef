/*
 * Holds an order post reply: a success flag, order id and an enum failure reason.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.ClientOrderFailReason;

public class PostClientOrderDTO {

    public boolean success;
    public long orderId;
    public ClientOrderFailReason failReason;
}
