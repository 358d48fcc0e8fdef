/*
 * Wraps a top-level JSON array of customers, bound whole through the single-argument creator. Each
 * customer's id is read from the key Customer_Id, and type binds to the CustomerType enum.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.CustomerType;

import java.util.List;

public class GetClientCustomerInfoDTO {

    public final List<Customer> customers;

    @JsonCreator
    public GetClientCustomerInfoDTO(List<Customer> customers) {
        this.customers = customers;
    }

    public static class Customer {

        @JsonProperty("Customer_Id")
        public int customerId;

        public String name;

        public String businessName;

        public String phoneNumber;

        public CustomerType type;

    }

}
