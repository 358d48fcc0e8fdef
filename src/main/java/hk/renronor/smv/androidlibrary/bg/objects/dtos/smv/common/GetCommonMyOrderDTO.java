/*
 * Holds order indexes split into recent and in-progress lists, each bound to its capitalized JSON
 * key.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import hk.renronor.smv.androidlibrary.bg.objects.common.OrderIndex;

import java.util.List;

public class GetCommonMyOrderDTO {

    @JsonProperty("Recent")
    public List<OrderIndex> recents;

    @JsonProperty("Inprogress")
    public List<OrderIndex> inprogresses;
}
