/*
 * Lists reasons an order post can fail, read into PostClientOrderDTO.failReason; it repeats most
 * price enquiry reasons and adds customer, remark, referral, post item and creation errors.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum ClientOrderFailReason {
    InvalidCustomerInfo,
    InvalidHourly,
    InvalidTrip,
    InvalidDistrict,
    InvalidService,
    InvalidToll,
    InvalidBooking,
    InvalidVehicle,
    InvalidRemark,
    InvalidTip,
    InvalidReferral,
    InvalidPostItem,
    UnusableCouponCode,
    PriceCalculationError,
    InfoCreationError,
    OrderCreationError
}
