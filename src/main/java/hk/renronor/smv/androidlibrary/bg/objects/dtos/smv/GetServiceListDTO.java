/*
 * Wraps a top-level JSON array of service groups, each holding its services, and each Service
 * repeats its group id in serviceGroupId. Groups and services both carry displayOrder and a
 * deprecated flag. The lists keep the order the server sent, so any ordering for display has to
 * sort by displayOrder.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class GetServiceListDTO {

    public final List<ServiceGroup> serviceGroups;

    @JsonCreator
    public GetServiceListDTO(List<ServiceGroup> serviceGroups) {
        this.serviceGroups = serviceGroups;
    }

    public static class ServiceGroup {

        @JsonProperty("ServiceGroup_Id")
        public int serviceGroupId;

        public boolean deprecated;

        public int displayOrder;

        public Map<String, String> name;

        public List<Service> services;

    }

    public static class Service {

        @JsonProperty("Service_Id")
        public int serviceId;

        public int serviceGroupId;

        public boolean deprecated;

        public boolean clientOption;

        public boolean driverOption;

        public int displayOrder;

        public Map<String, String> name;

        public String shortCode;

        public String sound;

        public String icon;

        public Pricing pricing;

        /**
         * A quoted service still has a charge field, which reads as 0.0 when the key is absent.
         */
        public static class Pricing {

            public boolean quote;
            public double charge;

        }

    }

}
