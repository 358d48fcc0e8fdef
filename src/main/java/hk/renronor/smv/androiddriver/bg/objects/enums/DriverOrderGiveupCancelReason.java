/*
 * Enumerates four give-up reasons; the trailing comma after the last constant is valid Java.
 */
package hk.renronor.smv.androiddriver.bg.objects.enums;

public enum DriverOrderGiveupCancelReason {
    CustomerNotFound,
    QuoteFail,
    DriveRoute,
    PersonalReason,
}
