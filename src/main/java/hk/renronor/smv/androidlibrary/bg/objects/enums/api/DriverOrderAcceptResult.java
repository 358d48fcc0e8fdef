/*
 * Lists outcomes of a driver's accept attempt, from pending and confirmed to several losing cases.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum DriverOrderAcceptResult {
    Pending,
    RequireDoubleConfirm,
    Confirmed,
    LoseToHeadOfQueue,
    LoseToNearest,
    LoseToFastest,
    Lose,
    InvalidState,
    Exception
}
