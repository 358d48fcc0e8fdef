/*
 * Lists why a driver registration fails, read into PostDriverRegistrationDTO; it shares the
 * length, password, phone and username checks with the profile enum.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum DriverRegistrationFailReason {
    UsernameTooLong,
    FullnameTooLong,
    NicknameTooLong,
    PasswordTooShort,
    InvalidHKID,
    InvalidPhoneNumber,
    InvalidManufactureYear,
    DuplicatedUsername,
    DuplicatedHKID,
    DuplicatedVehicleLicense
}
