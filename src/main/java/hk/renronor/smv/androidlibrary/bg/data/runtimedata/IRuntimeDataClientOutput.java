/*
 * Declares the read side of client data: vehicle types, timeslot segmentation and auto-add
 * seconds, a customer phone number, and terms, privacy policy and charging table text looked up
 * per Language.
 */
package hk.renronor.smv.androidlibrary.bg.data.runtimedata;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.Language;

import java.util.Collection;

public interface IRuntimeDataClientOutput {
    public abstract Collection<String> listClientVehicleTypes();

    public abstract Collection<Integer> listClientTimeslotSegmentation();

    public abstract String getClientCustomerPhoneNumber();

    public abstract String getClientTermsAndConditions(Language language);

    public abstract String getClientPrivacyPolicy(Language language);

    public abstract String getClientChargingTable(Language language);

    public abstract int getClientTimeslotAutoAddInSecond();
}
