/*
 * Tracks the current revision of each storage item and routes existence checks, reads and writes
 * for that revision to DataStorage. Globalized items use the shared namespace and the rest use the
 * carrier namespace. updateRevision must fill the revision map first: until an item has a
 * revision, hasData returns false and getRevision, getData and saveData throw. Each file operation
 * builds a fresh CacheTextFileAccess from the held context.
 */
package hk.renronor.smv.androidlibrary.bg.data.storable;

import android.content.Context;

import hk.renronor.smv.androidlibrary.bg.data.file.CacheTextFileAccess;
import hk.renronor.smv.androidlibrary.bg.data.storable.access.DataStorage;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDataRevisionDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.local.DataStorageItem;

import java.util.HashMap;
import java.util.Locale;

public abstract class BaseDataStorageController {
    private static final String NAMESPACE_SHARED_FORMAT = "shared";
    /**
     * A carrier id of 7 formats to carrier-7.
     */
    private static final String NAMESPACE_CARRIERSPECIFIC_FORMAT = "carrier-%d";

    private final String mNameSpaceShared;
    private final String mNameSpaceCarrierSpecific;
    /**
     * Holds each item's revision as last reported through updateRevision; entries are only added
     * or overwritten, never removed.
     */
    private HashMap<DataStorageItem, Long> dataRevisionMap = new HashMap<>();
    private Context mContext;

    protected BaseDataStorageController(Context c) {
        mContext = c;

        mNameSpaceShared = NAMESPACE_SHARED_FORMAT;
        // Without a carrier id both namespaces are the shared one, so globalized and
        // non-globalized items land in the same namespace.
        mNameSpaceCarrierSpecific = NAMESPACE_SHARED_FORMAT;
    }

    protected BaseDataStorageController(Context c, int carrierid) {
        mContext = c;

        mNameSpaceShared = NAMESPACE_SHARED_FORMAT;
        mNameSpaceCarrierSpecific = String.format(Locale.getDefault(),NAMESPACE_CARRIERSPECIFIC_FORMAT, carrierid);
    }

    /**
     * Each reported revision goes to the first DataStorageItem whose asDataRevisionItem equals the
     * reported item. Reported items with no match are skipped, and an item reported twice keeps
     * the later value.
     */
    public void updateRevision(GetDataRevisionDTO getDataRevisionDTO) throws NoSuchFieldException {
        for(GetDataRevisionDTO.Revision r:getDataRevisionDTO.revisions){
            for(DataStorageItem i: DataStorageItem.values()){
                if(i.asDataRevisionItem().equals(r.item)){
                    dataRevisionMap.put(i,r.revision);
                    break;
                }
            }
        }
    }

    /**
     * Items never reported throw a plain Exception rather than getting a default revision.
     */
    public long getRevision(DataStorageItem dataStorageItem) throws Exception {
        if(dataRevisionMap.containsKey(dataStorageItem)){
            return dataRevisionMap.get(dataStorageItem);
        }else{
            throw new Exception("Data revision not found");
        }
    }

    public boolean hasData(DataStorageItem dataStorageItem){
        if(dataRevisionMap.containsKey(dataStorageItem)){
            long revision = dataRevisionMap.get(dataStorageItem);

            String name = "";
            if(dataStorageItem.isGlobalized()){
                name = mNameSpaceShared;
            }else{
                name = mNameSpaceCarrierSpecific;
            }
            // A known revision only means a number is recorded; this checks that a file was
            // actually saved under that revision.
            return DataStorage.hasData(new CacheTextFileAccess(mContext), name, dataStorageItem, revision);
        }else{
            return false;
        }
    }

    public String getData(DataStorageItem dataStorageItem) throws Exception {

        if(dataRevisionMap.containsKey(dataStorageItem)){
            long revision = dataRevisionMap.get(dataStorageItem);

            String name = "";
            if(dataStorageItem.isGlobalized()){
                name = mNameSpaceShared;
            }else{
                name = mNameSpaceCarrierSpecific;
            }
            return DataStorage.getData(new CacheTextFileAccess(mContext), name, dataStorageItem, revision);
        }else{
            throw new Exception("Data revision not found");
        }
    }

    /**
     * Saves under the currently known revision, so updateRevision must record the new revision
     * before saving; DataStorage then deletes older revision files.
     */
    public void saveData(DataStorageItem dataStorageItem, String data) throws Exception {

        if(dataRevisionMap.containsKey(dataStorageItem)){
            long revision = dataRevisionMap.get(dataStorageItem);

            String name = "";
            if(dataStorageItem.isGlobalized()){
                name = mNameSpaceShared;
            }else{
                name = mNameSpaceCarrierSpecific;
            }
            DataStorage.saveData(new CacheTextFileAccess(mContext), name, dataStorageItem,revision, data);
        }else{
            throw new Exception("Data revision not found");
        }
    }
}
