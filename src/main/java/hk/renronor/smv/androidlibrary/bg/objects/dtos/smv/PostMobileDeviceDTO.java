/*
 * Holds the device id, read from the MobileDevice_Id JSON key.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PostMobileDeviceDTO {

    @JsonProperty("MobileDevice_Id")
    public long mobileDeviceId;

}
