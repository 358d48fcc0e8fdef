/*
 * Lists why a driver profile update fails, read into PutDriverProfileDTO.failReason.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum DriverProfileFailReason {
    UsernameTooLong,
    FullnameTooLong,
    NicknameTooLong,
    PasswordTooShort,
    InvalidPhoneNumber,
    DuplicatedUsername,
    InvalidClientCarrier,
    InvalidBlacklistCarrier
}
