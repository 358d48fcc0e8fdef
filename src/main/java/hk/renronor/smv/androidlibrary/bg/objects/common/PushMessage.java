/*
 * Plain holder for a push notification carrying an order id, time window and assignable reason,
 * plus message type, text and sound; it defines no equals, so instances compare by identity.
 */
package hk.renronor.smv.androidlibrary.bg.objects.common;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderAssignableReason;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.PushMessageType;

public class PushMessage {

    public long orderId;
    public long startTime;
    public long endTime;
    public long lastChangeTime;

    public OrderAssignableReason reason;

    public PushMessageType type;

    public String message;
    public String sound;

}
