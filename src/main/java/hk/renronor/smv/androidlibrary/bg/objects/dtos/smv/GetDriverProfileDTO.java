/*
 * Binds a driver profile: identity strings, the carriers linked to the driver and relation details
 * for each carrier.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class GetDriverProfileDTO {

    /**
     * This is an Integer rather than an int, so an absent or null key stays null instead of
     * becoming 0.
     */
    public Integer clientCarrier;
    public List<Integer> blacklistCarriers;
    public String username;
    public String phoneNumber;
    public String fullName;
    public String nickName;
    public List<Carrier> carriers;
    public List<CarrierRelation> carrierRelations;

    public static class Carrier {

        /**
         * Carrier reads its id from Carrier_Id, but CarrierRelation reads it from carrierId, so
         * the two lists are joined on different JSON keys.
         */
        @JsonProperty("Carrier_Id")
        public int carrierId;

        public Map<String, String> name;
        public String phoneNumber;
        public boolean clientCarrierAvailable;

    }

    public static class CarrierRelation {

        public int carrierId;
        public String type;
        public String typePrevious;
        public long typeValidTo;
        public String sign;

    }

}
