/*
 * Names data lists, such as districts and roads, tracked by revision.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum DataRevisionItem {
    DistrictList,
    ServiceList,
    RoadList,
    TollList,
    QueueDirectionList,
    EnumTranslate,
    VehicleInformation
}
