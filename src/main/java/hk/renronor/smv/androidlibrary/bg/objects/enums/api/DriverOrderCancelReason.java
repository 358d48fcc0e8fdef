/*
 * Lists the reasons a driver can give for cancelling an order.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum DriverOrderCancelReason {
    CustomerNotFound,
    CustomerCancel,
    CustomerKidding,
    WrongTime,
    WrongLocation,
    WrongService,
    QuoteFail,
    PersonalReason,
    DriveRoute
}
