/*
 * Mutable holder for one order's three alarms, each with an id and a time, plus the order as JSON.
 */
package hk.renronor.smv.androiddriver.bg.objects.local.order;

public class OrderAlarm {
    public long orderId;
    public int firstId;
    public int secondId;
    public int thirdId;
    public long firstAlarm;
    public long secondAlarm;
    public long thirdAlarm;
    public String orderJson;
}
