/*
 * Lists the core service states; ordinal() and values() follow this declaration order, so
 * reordering or inserting constants changes both.
 */
package hk.renronor.smv.androiddriver.bg.objects.enums;

public enum  CoreServiceState {
    Unknown,
    Idle,
    PreparingDependency,
    Beginning,
    BasicDataProcessing,
    AccountRequired,
    Authenticating,
    AuthenticateResult,
    FullDataProcessing,
    SessionProcessing,
    VehicleSelectionRequired,
    PostProcess,
    ClientFullDataProcessing,
    ClientDataProcessing,
    Running,
    Interrupted,
    Shutdown
}
