/*
 * Client settings: a phone number, timeslot segments with an auto-add value in seconds, and three
 * string-keyed text maps.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import java.util.List;
import java.util.Map;

public class GetClientInformationDTO {

    public String customerPhoneNumber;
    public List<Integer> timeslotSegmentation;
    public int timeslotAutoAddInSecond;

    public Map<String, String> chargingTable;
    public Map<String, String> termsAndConditions;
    public Map<String, String> privacyPolicy;

}
