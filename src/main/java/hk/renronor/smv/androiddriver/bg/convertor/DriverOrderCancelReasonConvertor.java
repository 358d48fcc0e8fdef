/*
 * Translates the giveup and confirm cancel reason enums into the single DriverOrderCancelReason of
 * the API layer, each overload mapping constants of the same name through a switch.
 */
package hk.renronor.smv.androiddriver.bg.convertor;

import hk.renronor.smv.androiddriver.bg.objects.enums.DriverOrderConfirmCancelReason;
import hk.renronor.smv.androiddriver.bg.objects.enums.DriverOrderGiveupCancelReason;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.DriverOrderCancelReason;

public class DriverOrderCancelReasonConvertor {

    public static DriverOrderCancelReason asDriverOrderCancelReason(DriverOrderGiveupCancelReason cancelReason){
        switch(cancelReason){
            case QuoteFail:
                return DriverOrderCancelReason.QuoteFail;
            case DriveRoute:
                return DriverOrderCancelReason.DriveRoute;
            case PersonalReason:
                return DriverOrderCancelReason.PersonalReason;
            case CustomerNotFound:
                return DriverOrderCancelReason.CustomerNotFound;
            // Any giveup constant not listed above reaches here and throws, so a constant added to
            // that enum needs its own case; a null argument fails earlier with
            // NullPointerException from the switch.
            default:
                throw new IllegalArgumentException();
        }
    }

    public static DriverOrderCancelReason asDriverOrderCancelReason(DriverOrderConfirmCancelReason cancelReason){
        switch(cancelReason){
            case WrongLocation:
                return DriverOrderCancelReason.WrongLocation;
            case WrongService:
                return DriverOrderCancelReason.WrongService;
            case CustomerKidding:
                return DriverOrderCancelReason.CustomerKidding;
            case CustomerCancel:
                return DriverOrderCancelReason.CustomerCancel;
            case WrongTime:
                return DriverOrderCancelReason.WrongTime;
            // Same rule as the giveup overload: only these five confirm reasons map, anything else
            // throws.
            default:
                throw new IllegalArgumentException();
        }
    }
}
