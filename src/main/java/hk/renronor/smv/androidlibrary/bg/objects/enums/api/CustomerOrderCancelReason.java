/*
 * Lists the reasons a customer can give for cancelling an order.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum CustomerOrderCancelReason {
    FoundAnotherDriver,
    DriverNotFound,
    DriverCancel,
    WrongInput,
    QuoteFail,
    PersonalReason
}
