/*
 * Lists push message kinds for drivers, clients, order cancellation and traffic speeding reports.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum PushMessageType {
    DriverSuitableOrder,
    DriverOrderAssignSuccess,
    DriverQueueTimeoutAlert,
    DriverQueueDepartedSchedully,
    ClientOrderResult,
    OrderRequestCancel,
    OrderCancelled,
    TrafficSpeedingReport
}
