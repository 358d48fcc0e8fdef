/*
 * Lists why a driver's order accept can fail, read into PutDriverOrderAcceptDTO.failReason.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum DriverOrderAcceptFailReason {
    FootprintTestFailed,
    ConcorrentTestFailed,
    DriverSchemeTestFailed,
    NotInAssignableList,
    TimestampMissmatch,
    OrderAssigned,
    OrderCancelled,
    Exception
}
