/*
 * Wraps a list of orders; the single-argument @JsonCreator constructor takes the list, so the
 * field can stay final.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common;

import com.fasterxml.jackson.annotation.JsonCreator;

import hk.renronor.smv.androidlibrary.bg.objects.common.Order;

import java.util.List;

public class GetOrderDTO {

    public final List<Order> orders;

    @JsonCreator
    public GetOrderDTO(List<Order> orders) {
        this.orders = orders;
    }
}
