/*
 * Keeps a set of shared reference data current, one check at a time. checkUpdate fetches a data
 * revision and records it. Then, for each required DataStorageItem, it either reloads the stored
 * copy or fetches the item remotely and saves it. Both paths end in the item's parser, whose
 * result goes into the runtime input and counts toward completion. Progress, completion and
 * failure are posted to the registered Callback on the main thread, and a guard lets only one of
 * completion or failure be reported per check.
 */
package hk.renronor.smv.androidlibrary.bg.models.data;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestInjector;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDataRevisionCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDistrictListCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetEnumTranslateCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetQueueDirectionListCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetRoadListCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetServiceListCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetTollListCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetVehicleInformationCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseExtractor;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDataRevisionParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDistrictListParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetEnumTranslateParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetQueueDirectionListParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetRoadListParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetServiceListParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetTollListParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetVehicleInformationParser;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommonInput;
import hk.renronor.smv.androidlibrary.bg.data.storable.BaseDataStorageController;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDataRevisionDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetEnumTranslateDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetQueueDirectionListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetRoadListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetServiceListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetTollListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetVehicleInformationDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.local.DataStorageItem;
import hk.renronor.smv.androidlibrary.main.BaseApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Set a callback with setCallback before calling checkUpdate: the progress and finish paths call
 * mCallback directly, and only failureCallback checks it for null. All callers and parsers are
 * created once in the constructor and reused for every check.
 */
public class CommonDataModel {

    /**
     * Selects which items a check covers: Basic takes only items whose isBasicItem() is true, and
     * Full takes every DataStorageItem constant. The same rule decides both what update loads and
     * what success waits for.
     */
    public enum Mode {
        Basic, Full
    }

    /**
     * Holds revisions and stored item text; it is queried after each revision update to choose
     * local or remote loading.
     */
    private BaseDataStorageController mDataStorageController;
    /**
     * Receives each parsed DTO before the item counts as completed.
     */
    private IRuntimeDataCommonInput mRuntimeDataCommonInput;

    private Callback mCallback;
    /**
     * Set once onDataFinish or onDataFailure has been posted, so at most one of them is reported
     * per check; it is checked and set only inside synchronized methods.
     */
    private boolean mCalledback;
    /**
     * Field initialization runs before the constructor body, so this is non-null when setupApi
     * hands the same instance to every caller and parser.
     */
    private Bundle mBundle = new Bundle();
    /**
     * Mode of the current check, read later by update, by success and by the posted callbacks.
     */
    private Mode mMode;

    /**
     * Items fetched and saved from the remote side in this check. Items served from storage never
     * go here, so onDataFinish lists only what was refreshed.
     */
    private List <DataStorageItem> mUpdatedItems = new ArrayList<>();
    /**
     * Items whose parser has succeeded, by either path; success compares this list against the
     * items the mode requires.
     */
    private List <DataStorageItem> mCompletedItems = new ArrayList<>();

    /**
     * One request caller for the revision plus one per item; each success hands off to the
     * matching parser.
     */
    private GetDataRevisionCaller mGetDataRevisionCaller;
    private GetDistrictListCaller mGetDistrictListCaller;
    private GetServiceListCaller mGetServiceListCaller;
    private GetRoadListCaller mGetRoadListCaller;
    private GetTollListCaller mGetTollListCaller;
    private GetQueueDirectionListCaller mGetQueueDirectionListCaller;
    private GetEnumTranslateCaller mGetEnumTranslateCaller;
    private GetVehicleInformationCaller mGetVehicleInformationCaller;

    /**
     * Parsers matched one to one with the callers; the same instances parse both stored and
     * freshly fetched text.
     */
    private GetDataRevisionParser mGetDataRevisionParser;
    private GetDistrictListParser mGetDistrictListParser;
    private GetServiceListParser mGetServiceListParser;
    private GetRoadListParser mGetRoadListParser;
    private GetTollListParser mGetTollListParser;
    private GetQueueDirectionListParser mGetQueueDirectionListParser;
    private GetEnumTranslateParser mGetEnumTranslateParser;
    private GetVehicleInformationParser mGetVehicleInformationParser;


    /**
     * Builds all callers and parsers once; every later check reuses them.
     */
    public CommonDataModel(BaseDataStorageController dataStorageController, IRuntimeDataCommonInput runtimeDataCommonInput) {

        mDataStorageController = dataStorageController;
        mRuntimeDataCommonInput = runtimeDataCommonInput;

        setupApi();
    }


    public void setCallback(final Callback callback) {
        mCallback = callback;
    }


    /**
     * Starts an asynchronous check whose result arrives only through the Callback. The chain runs
     * revision fetch, revision parse, update, then a load, parse and success for each item.
     */
    public void checkUpdate(Mode mode) {

        mMode = mode;
        // This resets the single-callback guard so that a new check can report again. The item
        // lists start empty for each check.
        mCalledback = false;
        mUpdatedItems = new ArrayList<>();
        mCompletedItems = new ArrayList<>();

        // Only the revision is fetched here; item loading waits until the revision parser succeeds
        // and update runs.
        mGetDataRevisionCaller.fetch();
    }


    /**
     * Wires each caller's success to its parser, and each parser's success to the runtime input
     * and then success. Every failure, from any caller or parser, goes to failureCallback, which
     * ends the check.
     */
    private void setupApi() {

        mGetDataRevisionCaller = new GetDataRevisionCaller(mBundle);
        mGetDataRevisionCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                // The revision response goes straight to its parser, not through
                // processRemoteDate, so it is neither saved as item data nor reported as progress.
                mGetDataRevisionParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception exception) {
                failureCallback (exception);
            }
        });


        mGetDistrictListCaller = new GetDistrictListCaller(mBundle);
        mGetDistrictListCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                // Saves and parses the fetched district data; the other item callers below follow
                // the same pattern with their own DataStorageItem.
                processRemoteDate(DataStorageItem.DistrictList);
            }

            @Override
            public void onFailure(RequestCaller caller, Exception exception) {
                failureCallback (exception);
            }
        });


        mGetServiceListCaller = new GetServiceListCaller(mBundle);
        mGetServiceListCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                processRemoteDate(DataStorageItem.ServiceList);
            }

            @Override
            public void onFailure(RequestCaller caller, Exception exception) {
                failureCallback (exception);
            }
        });

        mGetRoadListCaller = new GetRoadListCaller(mBundle);
        mGetRoadListCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                processRemoteDate(DataStorageItem.RoadList);
            }

            @Override
            public void onFailure(RequestCaller caller, Exception exception) {
                failureCallback (exception);
            }
        });

        mGetTollListCaller = new GetTollListCaller(mBundle);
        mGetTollListCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                processRemoteDate(DataStorageItem.TollList);
            }

            @Override
            public void onFailure(RequestCaller caller, Exception exception) {
                failureCallback (exception);
            }
        });

        mGetQueueDirectionListCaller = new GetQueueDirectionListCaller(mBundle);
        mGetQueueDirectionListCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                processRemoteDate(DataStorageItem.QueueDirectionList);
            }

            @Override
            public void onFailure(RequestCaller caller, Exception exception) {
                failureCallback (exception);
            }
        });

        mGetEnumTranslateCaller = new GetEnumTranslateCaller(mBundle);
        mGetEnumTranslateCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                processRemoteDate(DataStorageItem.EnumTranslate);
            }

            @Override
            public void onFailure(RequestCaller caller, Exception exception) {
                failureCallback (exception);
            }
        });

        mGetVehicleInformationCaller = new GetVehicleInformationCaller (mBundle);
        mGetVehicleInformationCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                processRemoteDate(DataStorageItem.VehicleInformation);
            }

            @Override
            public void onFailure(RequestCaller caller, Exception exception) {
                failureCallback (exception);
            }
        });

        mGetDataRevisionParser = new GetDataRevisionParser(mBundle);
        mGetDataRevisionParser.setCallback(new GetDataRevisionParser.Callback() {
            @Override
            public void onSuccess(GetDataRevisionDTO dto) {
                update(dto);
            }

            @Override
            public void onFailure(Exception e) {
                failureCallback (e);
            }
        });


        mGetDistrictListParser = new GetDistrictListParser(mBundle);
        mGetDistrictListParser.setMode(true, true);
        mGetDistrictListParser.setCallback(new GetDistrictListParser.Callback() {
            @Override
            public void onSuccess(GetDistrictListDTO dto) {
                // The DTO is stored in the runtime input before success runs, so by the time
                // onDataFinish is posted every required item has already been set there.
                mRuntimeDataCommonInput.setDistrict(dto);
                success(DataStorageItem.DistrictList);
            }

            @Override
            public void onFailure(Exception e) {
                failureCallback (e);
            }
        });


        mGetServiceListParser = new GetServiceListParser(mBundle);
        mGetServiceListParser.setMode(true, true);
        mGetServiceListParser.setCallback(new GetServiceListParser.Callback() {
            @Override
            public void onSuccess(GetServiceListDTO dto) {
                mRuntimeDataCommonInput.setService(dto);
                success(DataStorageItem.ServiceList);
            }

            @Override
            public void onFailure(Exception e) {
                failureCallback (e);
            }
        });


        mGetRoadListParser = new GetRoadListParser(mBundle);
        mGetRoadListParser.setMode(true, true);
        mGetRoadListParser.setCallback(new GetRoadListParser.Callback() {
            @Override
            public void onSuccess(GetRoadListDTO dto) {
                mRuntimeDataCommonInput.setRoad(dto);
                success(DataStorageItem.RoadList);
            }

            @Override
            public void onFailure(Exception e) {
                failureCallback (e);
            }
        });


        mGetTollListParser = new GetTollListParser (mBundle);
        mGetTollListParser.setMode(true, true);
        mGetTollListParser.setCallback(new GetTollListParser.Callback() {
            @Override
            public void onSuccess(GetTollListDTO dto) {
                mRuntimeDataCommonInput.setToll(dto);
                success(DataStorageItem.TollList);
            }

            @Override
            public void onFailure(Exception e) {
                failureCallback (e);
            }
        });


        mGetQueueDirectionListParser = new GetQueueDirectionListParser (mBundle);
        mGetQueueDirectionListParser.setMode(true, true);
        mGetQueueDirectionListParser.setCallback(new GetQueueDirectionListParser.Callback() {
            @Override
            public void onSuccess(GetQueueDirectionListDTO dto) {
                mRuntimeDataCommonInput.setQueueDirection(dto);
                success(DataStorageItem.QueueDirectionList);
            }

            @Override
            public void onFailure(Exception e) {
                failureCallback (e);
            }
        });



        mGetEnumTranslateParser = new GetEnumTranslateParser(mBundle);
        mGetEnumTranslateParser.setMode(true, true);
        mGetEnumTranslateParser.setCallback(new GetEnumTranslateParser.Callback() {
            @Override
            public void onSuccess(GetEnumTranslateDTO dto) {
                mRuntimeDataCommonInput.setEnumTranslate (dto);
                success(DataStorageItem.EnumTranslate);
            }

            @Override
            public void onFailure(Exception e) {
                failureCallback (e);
            }
        });



        mGetVehicleInformationParser = new GetVehicleInformationParser(mBundle);
        mGetVehicleInformationParser.setMode(true, true);
        mGetVehicleInformationParser.setCallback(new GetVehicleInformationParser.Callback() {
            @Override
            public void onSuccess(GetVehicleInformationDTO dto) {
                mRuntimeDataCommonInput.setVehicleInformation (dto);
                success (DataStorageItem.VehicleInformation);
            }

            @Override
            public void onFailure(Exception e) {
                failureCallback (e);
            }
        });
    }




    /**
     * Records the new revision, then dispatches every required item: items with stored data are
     * reloaded, and missing ones are fetched with their stored revision. Dispatch does not wait
     * for each load, so items can complete in any order.
     */
    private void update (GetDataRevisionDTO dto) {

        try {
            // Runs before the loop so that hasData and getRevision see whatever state the new
            // revision leaves in storage.
            mDataStorageController.updateRevision(dto);

            for (final DataStorageItem item: DataStorageItem.values()) {

                // Example: in Basic mode, an item whose isBasicItem() is false is skipped here and
                // also ignored by success, so these two tests must stay in step.
                boolean needToUse = mMode == Mode.Full || item.isBasicItem();

                if (needToUse) {
                    if (mDataStorageController.hasData(item)) {
                        useLocalData (item);
                    } else {
                        fetchRemoteData (item);
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the loop partway; loads started before it are not cancelled here,
            // but the guard lets only this failure be reported.
            failureCallback(e);
        }
    }


    /**
     * Feeds the stored text for an item into its parser without a network call. The item is not
     * added to mUpdatedItems and raises no progress event.
     */
    private void useLocalData (final DataStorageItem dataStorageItem) throws Exception {

        ResponseParser responseParser;

        switch (dataStorageItem) {
            case DistrictList: responseParser = mGetDistrictListParser; break;
            case ServiceList: responseParser = mGetServiceListParser; break;
            case RoadList: responseParser = mGetRoadListParser; break;
            case TollList: responseParser = mGetTollListParser; break;
            case QueueDirectionList: responseParser = mGetQueueDirectionListParser; break;
            case EnumTranslate: responseParser = mGetEnumTranslateParser; break;
            case VehicleInformation: responseParser = mGetVehicleInformationParser; break;
            // Reached only for a DataStorageItem constant not listed above; the exception
            // propagates to the catch in update.
            default: throw new NoSuchElementException ("Unknown DataStorageItem found");
        }

        // An anonymous RequestInjector whose addReplace hook returns true for every injection from
        // storage.
        RequestInjector requestInjectorLogic = new RequestInjector(mBundle, responseParser) {
            @Override
            protected boolean addReplace() {
                return true;
            }
        };


        requestInjectorLogic.injectAsync(new RequestInjector.DataInterface() {
            @Override
            public String getData() throws Exception {
                // Stored text is read lazily inside injectAsync rather than before the call.
                return mDataStorageController.getData (dataStorageItem);
            }
        }, new RequestInjector.Callback() {
            @Override
            public void onInjected() {
                // Once the text is injected, the parser's normal callback runs, so local and
                // remote loads both end in the same onSuccess set up in setupApi.
                responseParser.parseLast();
            }

            @Override
            public void onFailure(Exception exception) {
                failureCallback(exception);
            }
        });
    }




    /**
     * Requests an item that has no stored data, passing the revision storage holds for it.
     */
    private void fetchRemoteData (DataStorageItem item) throws Exception {

        final long revision = mDataStorageController.getRevision (item);

        switch (item) {
            case DistrictList: mGetDistrictListCaller.fetch(revision); break;
            case ServiceList: mGetServiceListCaller.fetch(revision); break;
            case RoadList: mGetRoadListCaller.fetch(revision); break;
            case TollList: mGetTollListCaller.fetch(revision); break;
            case QueueDirectionList: mGetQueueDirectionListCaller.fetch(revision); break;
            case EnumTranslate: mGetEnumTranslateCaller.fetch(revision); break;
            case VehicleInformation: mGetVehicleInformationCaller.fetch(revision); break;
            // Same guard as in useLocalData; update catches it and reports a failure.
            default: throw new NoSuchElementException ("Unknown DataStorageItem found");
        }
    }


    // Saves the fetched response to storage, then parses it.
    private void processRemoteDate (final DataStorageItem dataStorageItem) {

        ResponseParser responseParser;

        switch (dataStorageItem) {
            case DistrictList: responseParser = mGetDistrictListParser; break;
            case ServiceList: responseParser = mGetServiceListParser; break;
            case RoadList: responseParser = mGetRoadListParser; break;
            case TollList: responseParser = mGetTollListParser; break;
            case QueueDirectionList: responseParser = mGetQueueDirectionListParser; break;
            case EnumTranslate: responseParser = mGetEnumTranslateParser; break;
            case VehicleInformation: responseParser = mGetVehicleInformationParser; break;
            default: throw new NoSuchElementException ("Unknown DataStorageItem found");
        }

        // Built on the shared bundle and this item's parser, the same pair the injector uses on
        // the local path.
        ResponseExtractor responseExtractor = new ResponseExtractor (mBundle, responseParser);

        responseExtractor.extractAsync(new ResponseExtractor.DataInerface() {
            @Override
            public void onExtract(String data) throws Exception {
                // Saving happens during extraction, before onExtracted, so a later check finds
                // this item through hasData and loads it locally.
                mDataStorageController.saveData (dataStorageItem, data);
            }
        }, new ResponseExtractor.Callback() {
            @Override
            public void onExtracted() {

                // Recorded before parseLast so the item is already in mUpdatedItems when its
                // parser's success can trigger onDataFinish. Progress is posted even if parsing
                // then fails.
                updated (dataStorageItem);
                responseParser.parseLast();
            }

            @Override
            public void onFailure(Exception exception) {
                failureCallback (exception);
            }
        });
    }



    /**
     * Synchronized with success and failureCallback so that list changes and the guard are not
     * interleaved; posts progress once for each remotely refreshed item.
     */
    private synchronized void updated (final DataStorageItem dataStorageItem) {

        mUpdatedItems.add(dataStorageItem);

        BaseApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mCallback.onDataProgress (mMode, dataStorageItem);
            }
        });
    }


    /**
     * Marks an item completed and posts onDataFinish once every item the mode requires is present.
     * Example: in Basic mode with basic items A and B, completing A finds B missing and breaks.
     * Completing B then passes the loop and, if no failure was reported, posts the finish.
     */
    private synchronized void success(DataStorageItem successItem) {

        mCompletedItems.add(successItem);

        boolean isAllCompleted = true;

        for (DataStorageItem item: DataStorageItem.values()) {
            boolean needToWait = mMode == Mode.Full || item.isBasicItem();

            // Uses contains, so completing the same item twice adds a second entry but does not
            // change the outcome.
            if (!mCompletedItems.contains(item) && needToWait) {
                isAllCompleted = false;
                break;
            }
        }

        // The guard blocks a finish after a failure has been reported, and blocks any second
        // finish.
        if (isAllCompleted && !mCalledback) {
            mCalledback = true;

            BaseApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // mUpdatedItems is read when the runnable runs on the main thread, not when it
                    // is posted.
                    mCallback.onDataFinish (mMode, mUpdatedItems);
                }
            });
        }
    }


    /**
     * Logs every exception, but posts only the first failure of a check, and none after a finish.
     */
    private synchronized void failureCallback (final Exception exception) {

        exception.printStackTrace();

        // With no callback set, the failure is only logged and the guard stays unset, so a later
        // finish can still be attempted.
        if (mCallback != null && !mCalledback) {
            mCalledback = true;

            BaseApplication.runOnMainThread (new Runnable() {
                @Override
                public void run() {
                    mCallback.onDataFailure (mMode, exception);
                }
            });
        }
    }


    /**
     * Receives a check's events on the main thread: progress for each remotely refreshed item,
     * then at most one of finish or failure.
     */
    public interface Callback {
        void onDataProgress (Mode mode, DataStorageItem dataStorageItem);
        void onDataFinish (Mode mode, List<DataStorageItem> itemList);
        void onDataFailure (Mode mode, Exception exception);

    }
}
