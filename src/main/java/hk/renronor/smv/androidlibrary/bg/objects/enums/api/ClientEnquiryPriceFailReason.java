/*
 * Lists reasons a price enquiry can fail; PostClientEnquiryPriceDTO holds its failReason as a
 * String, not this type.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum ClientEnquiryPriceFailReason {
    InvalidHourly,
    InvalidTrip,
    InvalidDistrict,
    InvalidService,
    InvalidToll,
    InvalidBooking,
    InvalidVehicle,
    InvalidTip,
    UnusableCouponCode,
    PriceCalculationError,
    PricelistRemarkError
}
