package hk.renronor.smv.androidlibrary.bg.objects.enums.local;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.DataRevisionItem;

/**
 * Reference data sets kept in local storage, one per DataRevisionItem of the same name.
 * The basic items are the ones fetched without login; they belong to no carrier, so they are also
 * the globalized (shared) ones.
 */
public enum DataStorageItem {
    DistrictList(false),
    ServiceList(false),
    RoadList(false),
    TollList(false),
    QueueDirectionList(false),
    EnumTranslate(true),
    VehicleInformation(true);

    private final boolean mBasic;

    DataStorageItem(boolean basic) {
        mBasic = basic;
    }

    public boolean isBasicItem() {
        return mBasic;
    }

    /**
     * Returns the same flag as isBasicItem; telling the two apart would need a second constructor
     * argument.
     */
    public boolean isGlobalized() {
        return mBasic;
    }

    /**
     * Matches by enum name, so renaming a constant here or in DataRevisionItem without the other
     * makes this throw NoSuchFieldException.
     */
    public DataRevisionItem asDataRevisionItem() throws NoSuchFieldException {
        for (DataRevisionItem item : DataRevisionItem.values()) {
            if (item.name().equals(name())) {
                return item;
            }
        }
        throw new NoSuchFieldException(name());
    }
}
