/*
 * Enumerates five cancel reasons; values() returns them in declared order.
 */
package hk.renronor.smv.androiddriver.bg.objects.enums;

public enum DriverOrderConfirmCancelReason {
    CustomerCancel,
    CustomerKidding,
    WrongTime,
    WrongLocation,
    WrongService
}
