/*
 * Lets the user build an ordered list of stops by typing with autocomplete, speaking, using the
 * last known location or panning a map, and hands the finished list to a Callback. Each row is a
 * NewOrderWhereInputController kept in mControllers, and which row has focus drives a three-way UI
 * mode (none, suggestion list, map picker) through toggleSelectionUi. Picking a suggestion, the
 * current location or a map point puts a controller into a lookup state; processControlData then
 * starts a geocode or place-details request with the controller as its callback, and the
 * controller's outcome callbacks redraw pins through updateMap. Done runs completeInput, which
 * blocks on failed or pending lookups with dialogs and, through mWaitingAsyncProcessComplete, runs
 * again as each lookup ends. setData must run before the fragment is added, and rows from saved
 * state replace those rows on recreation.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.fragments.base.MapFragment;
import hk.renronor.smv.androiddriver.ui.helpers.NewOrderWhereInputController;
import hk.renronor.smv.androiddriver.ui.helpers.speechrequest.SpeechRequest;
import hk.renronor.smv.androiddriver.ui.recyclerviews.adapters.NewOrderWhereAdapter;
import hk.renronor.smv.androiddriver.ui.recyclerviews.itemdecorations.VerticalDividerItemDecoration;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.helpers.GooglePlaceIdHelper;
import hk.renronor.smv.androidlibrary.bg.models.geolocation.GooglePlaceModel;
import hk.renronor.smv.androidlibrary.bg.models.location.LocationProvider;
import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.config.ServerConfigDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.Language;
import hk.renronor.smv.androidlibrary.bg.objects.events.LocationChangedEvent;
import hk.renronor.smv.androidlibrary.bg.objects.events.LocationExceptionEvent;
import hk.renronor.smv.androidlibrary.bg.objects.local.OrderWhere;
import hk.renronor.smv.androidlibrary.bg.utils.DistrictUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;
import hk.renronor.smv.androidlibrary.ui.utils.KeyboardUtils;
import hk.renronor.smv.androidlibrary.ui.utils.ToastUtils;
import hk.renronor.smv.androidlibrary.ui.views.fractionlayout.FractionLinearLayout;
import hk.renronor.smv.androidlibrary.ui.views.scrollview.MeasurableScrollView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own autocomplete callback and as the map's camera listener; the camera listeners are
 * registered in onMapCreated, and camera events only matter while mCurrentMode is MODE_MAP.
 */
public class NewOrderWhereFragment extends MapFragment implements GooglePlaceModel.AutoCompleteCallback,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener {
    /**
     * Receives the outcome: onWhereUpdated with the completed rows when Done succeeds, and
     * onWhereUnchange when the close button is pressed.
     */
    public interface Callback {
        void onWhereUpdated(ArrayList<OrderWhere> finalList);

        void onWhereUnchange();
    }

    /**
     * Selection UI modes: MODE_NONE shows the Done button, MODE_LIST slides the suggestion list
     * in, and MODE_MAP shows the map picker and hides the pins. mCurrentMode starts at 0, which
     * matches none of them, so the first toggleSelectionUi call always runs.
     */
    private static final int MODE_NONE = 1000;
    private static final int MODE_LIST = 1001;
    private static final int MODE_MAP = 1002;
    /**
     * Map select button states; only HIDE and SHOW are requested here, and LOADING counts as
     * visible when the starting scale is worked out.
     */
    private static final int MAPSELECTBUTTON_MODE_HIDE = 2000;
    private static final int MAPSELECTBUTTON_MODE_LOADING = 2001;
    private static final int MAPSELECTBUTTON_MODE_SHOW = 2002;
    /**
     * Bundle keys for the row list and the pending speech request id, written in
     * onSaveInstanceState and read back in onCreateView.
     */
    private static final String BUNDLETAG_CONTROLINPUTS = "neworderwhere:controlinputs";
    private static final String BUNDLETAG_RESOURCEREQUESTID = "neworderwhere:resourcerequestid";
    private Callback mCallback;
    private IRuntimeDataCommon mRuntimeDataCommon;
    private Dialog mLoadingDialog;
    private Dialog mCompleteProcessErrorDialog;
    private Dialog mCompleteProcessAsyncDialog;
    private ImageButton mCloseButton;
    private MeasurableScrollView mInputControlContainerScrollView;
    private ViewGroup mInputControlContainerView;
    /**
     * One controller per row, origin first; it holds the row's text, state and resolved place, and
     * is Parcelable so the list can go into the saved-state Bundle.
     */
    private ArrayList<NewOrderWhereInputController> mControllers;
    private FloatingActionButton mDoneButton;
    private View mDoneLayout;
    private MaterialProgressBar mSearchingProgressBar;
    private FloatingActionButton mMapSelectButton;
    private FloatingActionButton mMapCurrentButton;
    private AnimatorSet mMapSelectAnimatorSet;
    private View mMapSelectLayout;
    private View mMapSelectAddressLayout;
    private TextView mMapSelectAddressTextView;
    private ObjectAnimator mListObjectAnimator;
    private LinearLayoutManager mLinearLayoutManager;
    private NewOrderWhereAdapter mNewOrderWhereAdapter;
    private VerticalDividerItemDecoration mVerticalDividerItemDecoration;
    /**
     * Slid by its yFraction property: 0 while in MODE_LIST and 1 in every other mode.
     */
    private FractionLinearLayout mRecyclerViewWrapper;
    private RecyclerView mRecyclerView;
    private View mLayout;
    /**
     * Index into mControllers of the focused row, or null when no row has focus; several handlers
     * check it against the list size before use because rows can be removed.
     */
    private Integer mCurrentControlIndex = null;
    private int mCurrentMode;
    /**
     * Serves autocomplete, place details and reverse geocoding for both the suggestion list and
     * the map picker.
     */
    private GooglePlaceModel mGooglePlaceModel;
    /**
     * Delays the switch to MODE_NONE after a row loses focus, so moving focus straight to another
     * row does not collapse the list.
     */
    private Handler mListVisibleHandler = new Handler();
    /**
     * Debounces the reverse geocode of the map centre by 500 ms.
     */
    private Handler mCameraIdleHandler = new Handler();
    /**
     * Camera position from the most recent onCameraIdle; refetchCameraAddress compares against it
     * to tell whether the camera has settled.
     */
    private CameraPosition mLastIdleCameraPosition;
    /**
     * Result of the last reverse geocode in map mode. All three fields are cleared when the camera
     * starts moving, and confirmMapPosition requires all three to be set.
     */
    String mMapSelectedAddress;
    String mMapSelectedPlaceId;
    Integer mMapSelectedDistrictId;
    /**
     * Current map select button state; it starts at 0, so the first toggleMapSelectButton call
     * always runs.
     */
    private int mCurrentMapSelectMode;
    /**
     * Id returned when speech recognition starts; while it is non-null, onResume looks for a
     * result under it.
     */
    private String mResourceRequestId;
    /**
     * Set when Done is pressed while lookups are still running; each lookup outcome then runs
     * completeInput again.
     */
    private boolean mWaitingAsyncProcessComplete = false;
    /**
     * Pins currently on the map. updateMap removes and rebuilds them, and toggleSelectionUi hides
     * them in MODE_MAP.
     */
    private List<Marker> mMarkers = new ArrayList<>();

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Converts each OrderWhere into a row controller, and null leaves the rows unchanged. Calling
     * it after the fragment is added throws; rows restored from saved state in onCreateView
     * replace these.
     */
    public void setData(List<OrderWhere> orderWhere) {
        if (isAdded()) {
            throw new IllegalStateException("setData() must be call before create");
        }

        if (null != orderWhere) {
            mControllers = new ArrayList<>();
            for (OrderWhere ow : orderWhere) {
                NewOrderWhereInputController inputController = new NewOrderWhereInputController(ow.districtId, ow.name, ow.address,
                        ow.latitude, ow.longitude);
                mControllers.add(inputController);
            }
        }
    }

    /**
     * Binds the views, wires the suggestion adapter to the three ways of filling a row, builds the
     * place model, restores rows and the speech request id from saved state, and prebuilds the
     * three dialogs. Button listeners are attached later, in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_neworderwhere, container, false);

        // The district list and the home-town data used by the map helpers come from this object.
        mRuntimeDataCommon = RuntimeData.getCommon("CLIENT");

        inflateMapView(view.findViewById(R.id.mvMain));
        mLayout = view.findViewById(R.id.llLayout);
        mCloseButton = (ImageButton) view.findViewById(R.id.ibClose);
        mSearchingProgressBar = (MaterialProgressBar) view.findViewById(R.id.mpbSearching);
        mInputControlContainerScrollView = (MeasurableScrollView) view.findViewById(R.id.svInputControlContainer);
        mInputControlContainerView = (ViewGroup) view.findViewById(R.id.llInputControlContainer);
        mRecyclerViewWrapper = (FractionLinearLayout) view.findViewById(R.id.llList);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rvList);
        mDoneLayout = view.findViewById(R.id.rlDone);
        mDoneButton = (FloatingActionButton) view.findViewById(R.id.fabDone);

        mMapSelectLayout = view.findViewById(R.id.rlMapSelect);
        mMapCurrentButton = (FloatingActionButton) view.findViewById(R.id.fabMapCurrent);
        mMapSelectAddressLayout = view.findViewById(R.id.cvMapSelectAddress);
        mMapSelectAddressTextView = (TextView) view.findViewById(R.id.tvMapSelectAddress);
        mMapSelectButton = (FloatingActionButton) view.findViewById(R.id.fabMapSelect);

        mNewOrderWhereAdapter = new NewOrderWhereAdapter();
        mNewOrderWhereAdapter.setListener(new NewOrderWhereAdapter.Listener() {
            @Override
            public void onResultClick(GooglePlaceModel.AutoCompleteResult autoCompleteResult) {
                selectInputResult(autoCompleteResult);
            }

            @Override
            public void onMapModeClick() {
                selectInputMapMode();
            }

            @Override
            public void onCurrentLocationClick() {
                selectInputCurrentLocation();
            }
        });
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mVerticalDividerItemDecoration = new VerticalDividerItemDecoration.Builder()
                .color(UIResource.getColor(this, R.color.appDivide))
                .build();

        mRecyclerView.setAdapter(mNewOrderWhereAdapter);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.addItemDecoration(mVerticalDividerItemDecoration);

        // Any vertical scroll of the suggestion list hides the soft keyboard; callbacks with dy of
        // 0, such as those RecyclerView sends after a layout pass, are ignored.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy == 0) {
                    return;
                }

                KeyboardUtils.hideSoftKeyboard(NewOrderWhereFragment.this);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });

        // Starts with the list off-screen at fraction 1, the same value toggleSelectionUi uses for
        // every mode except MODE_LIST.
        mRecyclerViewWrapper.setYFraction(1);

        setupModels();

        // Saved rows overwrite anything given through setData, so recreation keeps the user's
        // edits.
        if (null != savedInstanceState) {
            mControllers = savedInstanceState.getParcelableArrayList(BUNDLETAG_CONTROLINPUTS);
            mResourceRequestId = savedInstanceState.getString(BUNDLETAG_RESOURCEREQUESTID);
        }

        // Guarantees a non-null list when neither setData nor saved state supplied one;
        // renderControls later pads it to two rows.
        if (null == mControllers) {
            mControllers = new ArrayList<>();
        }

        // Non-cancelable wait dialog, shown while a picked suggestion's details load.
        mLoadingDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .message(R.string.common_please_wait, null, null)
                .cancelable(false);

        // Shown by completeInput when any row is in STATE_ERROR. Retry restarts those rows'
        // lookups and cancel empties those rows; both then run completeInput again.
        mCompleteProcessErrorDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.error_dialog_common_title, null)
                .message(R.string.neworder_where_process_error_content, null, null)
                .positiveButton(R.string.common_control_button_retry, null, materialDialog -> {
                    completeInputRetryError();
                    materialDialog.dismiss();
                    return null;
                })
                .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                    completeInputRemoveError();
                    materialDialog.dismiss();
                    return null;
                })
                .cancelable(false);

        // Shown while Done waits for lookups. Cancel only stops the waiting and does not touch the
        // rows or their lookups.
        mCompleteProcessAsyncDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.neworder_where_process_async_title, null)
                .message(R.string.neworder_where_process_async_content, null, null)
                .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                    completeInputCancel();
                    materialDialog.dismiss();
                    return null;
                })
                .cancelable(false);

        ensureDialogSafe(mLoadingDialog);
        ensureDialogSafe(mCompleteProcessErrorDialog);
        ensureDialogSafe(mCompleteProcessAsyncDialog);

        return view;
    }

    /**
     * Each button returns early when SClick.check fails for the shared key; otherwise it performs
     * its action and logs a click event with Answers. initialUi runs last, after every listener is
     * attached.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")) {
                    return;
                }
                if (null != mCallback) {
                    mCallback.onWhereUnchange();
                }
                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("NewOrderWhere-Button", "Close"));

            }
        });
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SClick.check("sclick:button-click")) {
                    return;
                }
                completeInput();
                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("NewOrderWhere-Button", "Done"));

            }
        });
        mMapSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SClick.check("sclick:button-click")) {
                    return;
                }
                confirmMapPosition();
                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("NewOrderWhere-Button", "MapSelect"));

            }
        });
        mMapCurrentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SClick.check("sclick:button-click")) {
                    return;
                }
                mapGoCurrentPosition();
                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("NewOrderWhere-Button", "MapCurrent"));

            }
        });

        initialUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks for a fresh location fix each time the fragment starts; a failure is posted as a
        // LocationExceptionEvent instead of being thrown out of the lifecycle method.
        try {
            LocationProvider.getInstance().triggerUpdate(getActivity());
        } catch (Exception e) {
            EventBus.getDefault().post(new LocationExceptionEvent(e));
        }
    }

    @Override
    public void onStop() {
        // Hides the soft keyboard before the base class stops the fragment.
        KeyboardUtils.hideSoftKeyboard(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume is where the result of a speech request started in getSpeechRecognition is picked
        // up.
        checkSpeechResult();
    }

    /**
     * Returns early if the fragment is detached. It styles the map, turns off the my-location
     * button, tilt, toolbar and indoor picker, caps zoom at 17, enables the my-location layer and
     * registers this fragment for camera events. It then moves to the home town and calls
     * updateMap, which zooms to any rows that already have coordinates.
     */
    @Override
    protected void onMapCreated(GoogleMap googleMap) {
        Activity activity;
        activity = getActivity();
        if (null == activity) {
            return;
        }

        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style_client));

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);

        getMap().setBuildingsEnabled(false);
        getMap().setIndoorEnabled(false);
        getMap().setMaxZoomPreference(17);
        getMap().setMyLocationEnabled(true);
        getMap().setOnCameraIdleListener(this);
        getMap().setOnCameraMoveStartedListener(this);

        setMapAutoZoomPaddingFactor(2f);

        mapPrepareElementsSimple(mRuntimeDataCommon);
        mapGoHomeTown(mRuntimeDataCommon);
        updateMap();
    }

    /**
     * Consumes back only to leave the map picker for the suggestion list, and only when a valid
     * row is focused; in every other case it returns false and the press goes elsewhere.
     */
    @Override
    public boolean onBackPressed() {
        if (mCurrentMode == MODE_MAP && mCurrentControlIndex != null && mControllers.size() > mCurrentControlIndex) {
            toggleSelectionUi(MODE_LIST);
            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the parcelled rows and any pending speech request id so onCreateView can restore
        // them.
        super.onSaveInstanceState(outState);
        if (null != mControllers) {
            outState.putParcelableArrayList(BUNDLETAG_CONTROLINPUTS, mControllers);
        }
        if (null != mResourceRequestId) {
            outState.putString(BUNDLETAG_RESOURCEREQUESTID, mResourceRequestId);
        }
    }

    /**
     * Refreshes the current-location button on the main thread whenever a new location fix
     * arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationChangedEvent event) {
        toggleCurrentLocationButton();
    }

    @Override
    public void onAutoCompleteSuccess(String searchText, List<GooglePlaceModel.AutoCompleteResult> results) {
        // updateInputResult drops replies whose search text no longer matches a focused row.
        updateInputResult(searchText, results);
    }

    @Override
    public void onAutoCompleteFailure(String searchText, Exception e) {
        // Failure only shows a toast; the list stays empty, as inputKeywordChanged left it.
        ToastUtils.show(this, R.string.neworder_where_search_exception);
    }

    /**
     * Builds the place model from the manifest API keys, the server config's search bias centre
     * and radius, and the UI language. The model's pending and completed status shows and hides
     * the searching progress bar.
     */
    private void setupModels() {
        ServerConfigDTO dto = ServerConfiguration.getServerConfigDTO();

        String googleApiKey = UIResource.getMetaString(this, "googleapis.maps.ApiKey");
        String smvApiKey = UIResource.getMetaString(this, "smv.maps.ApiKey");
        Coordinate bias = new Coordinate(dto.client.googlePlace.lat, dto.client.googlePlace.lng);
        int biasRadius = dto.client.googlePlace.radius;
        Language language = UIResource.getCurrentLanguage(this);

        mGooglePlaceModel =
                new GooglePlaceModel(googleApiKey, smvApiKey, bias, biasRadius, language);
        mGooglePlaceModel.setAutoCompleteStatusCallback(new GooglePlaceModel.GooglePlaceApiStatusCallback() {
            @Override
            public void onPending() {
                toggleKeywordSearchingProgressBar(true);
            }

            @Override
            public void onCompleted() {
                toggleKeywordSearchingProgressBar(false);
            }
        });
    }

    private void initialUi() {
        renderControls();
    }

    /**
     * Rebuilds every row view from mControllers, so it runs after every add or remove. Row titles
     * follow the row count: the first row is the origin; with exactly two rows the second is a
     * plain destination; with more than two, each later row gets the destinations text formatted
     * with its index, e.g. indexes 1 and 2 for three rows.
     */
    private void renderControls() {
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The origin and at least one destination row always exist.
        while (mControllers.size() < 2) {
            mControllers.add(new NewOrderWhereInputController());
        }

        // Old row views are discarded; each controller is then bound to a fresh EditText, mic view
        // and callback.
        mInputControlContainerView.removeAllViews();

        // Voice input is offered only when at least one activity can handle the speech recognition
        // intent.
        boolean canSpeech = activity.getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
                .size() > 0;

        for (int i = 0; i < mControllers.size(); i++) {
            final NewOrderWhereInputController controller = mControllers.get(i);

            View itemView = inflater.inflate(R.layout.element_neworder_where_control_item, mInputControlContainerView, false);
            TextView titleTextView = (TextView) itemView.findViewById(R.id.tvTitle);
            EditText inputEditText = (EditText) itemView.findViewById(R.id.etInput);
            ImageView micImageView = (ImageView) itemView.findViewById(R.id.ivMic);
            ImageView removeImageView = (ImageView) itemView.findViewById(R.id.ivRemove);

            if (i == 0) {
                titleTextView.setText(getStringSafety(R.string.neworder_where_origin));
            } else if (i > 0 && mControllers.size() > 2) {
                titleTextView.setText(String.format(getStringSafety(R.string.neworder_where_destinations), i));
            } else {
                titleTextView.setText(getStringSafety(R.string.neworder_where_destination));
            }

            controller.setEditText(inputEditText);
            controller.setMicView(micImageView, canSpeech);

            // Index captured for the focus and remove callbacks; it stays correct because any add
            // or remove rebuilds every row and callback.
            final int position = i;
            controller.setCallback(new NewOrderWhereInputController.Callback() {
                @Override
                public boolean requestSpeechRecognition() {
                    return getSpeechRecognition();
                }

                @Override
                public void keywordChanged(String searchText) {
                    inputKeywordChanged(searchText);
                }

                @Override
                public void focusChanged(boolean hasFocus) {
                    inputFocusChange(position, hasFocus);
                }

                @Override
                public void processRequest() {
                    processControlData(controller);
                }

                @Override
                public void placeCompleted() {
                    // A finished lookup resumes a waiting Done and redraws the pins. Invalid and
                    // failed lookups below also resume a waiting Done, but show a toast instead of
                    // redrawing.
                    processControlDataCallback();
                    updateMap();
                }

                @Override
                public void placeInvalid() {
                    processControlDataCallback();
                    ToastUtils.show(NewOrderWhereFragment.this, R.string.neworder_where_place_invalid);
                }

                @Override
                public void placeException(Exception e) {
                    processControlDataCallback();
                    ToastUtils.show(NewOrderWhereFragment.this, R.string.neworder_where_place_exception);
                }
            });

            // Rows 0 and 1 get no remove action, so the two-row minimum holds; INVISIBLE, unlike
            // GONE, keeps the icon's space so all rows line up.
            if (i >= 2) {
                removeImageView.setVisibility(View.VISIBLE);
                //noinspection Convert2Lambda
                removeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeInput(position);
                    }
                });
            } else {
                removeImageView.setVisibility(View.INVISIBLE);
            }

            mInputControlContainerView.addView(itemView);
        }

        // The add row appears only while fewer than 10 rows exist, which caps the list at 10.
        if (mControllers.size() < 10) {
            View itemView = inflater.inflate(R.layout.element_neworder_where_control_add, mInputControlContainerView, false);
            TextView addTextView = (TextView) itemView.findViewById(R.id.tvAdd);

            //noinspection Convert2Lambda
            addTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addInput();
                }
            });

            mInputControlContainerView.addView(itemView);
        }

        // With more than two rows the container takes the extended height and, after layout,
        // scrolls to the bottom so the newest row is visible.
        if (mControllers.size() > 2) {
            mInputControlContainerScrollView.getLayoutParams().height = (int) getDimenSafety(R.dimen.neworder_where_wrapper_extended);
            mInputControlContainerScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mInputControlContainerScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        } else {
            mInputControlContainerScrollView.getLayoutParams().height = (int) getDimenSafety(R.dimen.neworder_where_wrapper_normal);
        }

        // Focus is placed after layout so the newly inflated rows can take it.
        mInputControlContainerScrollView.post(new Runnable() {
            @Override
            public void run() {
                processInputFocus();
            }
        });
    }

    private void addInput() {
        mControllers.add(new NewOrderWhereInputController());
        renderControls();
    }

    private void removeInput(int index) {
        // Rows after the removed index shift down by one; the pins are redrawn because the removed
        // row may have had one.
        mControllers.remove(index);
        renderControls();
        updateMap();
    }

    /**
     * Losing focus on the focused row clears the suggestion list and schedules the collapse below.
     * Gaining focus records the row and opens the list with the map-mode entry, plus the
     * current-location entry when a last known location exists.
     */
    private void inputFocusChange(int index, boolean hasFocus) {
        if (null == getActivity()) {
            return;
        }

        if (!hasFocus && index == mCurrentControlIndex) {
            mCurrentControlIndex = null;
            mNewOrderWhereAdapter.setData(null);
            mNewOrderWhereAdapter.setHasMapMode(false);
            mNewOrderWhereAdapter.setHasCurrentLocation(false);
            mNewOrderWhereAdapter.notifyDataSetChanged();

            // Cancels any earlier pending collapse, so only the latest focus loss counts; after
            // 200 ms the UI goes to MODE_NONE only if no other row took focus meanwhile.
            mListVisibleHandler.removeCallbacksAndMessages(null);
            mListVisibleHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentControlIndex == null) {
                        toggleSelectionUi(MODE_NONE);
                    }
                }
            }, 200);

            // Bounds-checked because the row may already be gone; this re-enables a keyboard that
            // selectInputMapMode disabled.
            if (index < mControllers.size()) {
                NewOrderWhereInputController controller = mControllers.get(index);
                controller.enableKeyboard();
            }
        } else if (hasFocus) {
            mCurrentControlIndex = index;
            boolean hasCurrentLocation = LocationProvider.getInstance().getLastKnownLocation() != null;

            mNewOrderWhereAdapter.setData(null);
            mNewOrderWhereAdapter.setHasMapMode(true);
            mNewOrderWhereAdapter.setHasCurrentLocation(hasCurrentLocation);
            mNewOrderWhereAdapter.notifyDataSetChanged();

            toggleSelectionUi(MODE_LIST);
        }
    }

    private void inputKeywordChanged(String searchText) {
        // Clears stale suggestions at once, then requests new ones; replies arrive through
        // onAutoCompleteSuccess or onAutoCompleteFailure.
        mNewOrderWhereAdapter.setData(null);
        mNewOrderWhereAdapter.notifyDataSetChanged();
        mGooglePlaceModel.autoComplete(searchText, this);
    }

    /**
     * Results are applied only to a focused row in STATE_INPUT whose text still equals the searched
     * text, so a late reply for old input is dropped.
     */
    private void updateInputResult(String searchText, List<GooglePlaceModel.AutoCompleteResult> results) {
        for (NewOrderWhereInputController controller : mControllers) {
            if (controller.getState() == NewOrderWhereInputController.STATE_INPUT &&
                    controller.getInputText().equals(searchText) &&
                    controller.hasFocus()) {
                // A matching row gets the results minus any place ids that selectInputResult
                // earlier found to lie outside every district.
                List<GooglePlaceModel.AutoCompleteResult> filterAllowResults = new ArrayList<>();

                for (GooglePlaceModel.AutoCompleteResult result : results) {
                    if (!GooglePlaceIdHelper.getInstance().outOfRangePlaceIds.contains(result.placeId)) {
                        filterAllowResults.add(result);
                    }
                }

                mNewOrderWhereAdapter.setData(filterAllowResults);
                mNewOrderWhereAdapter.notifyDataSetChanged();

                // A toast appears when the search, after filtering, left nothing to show.
                if (filterAllowResults.size() == 0) {
                    ToastUtils.showShort(this, R.string.neworder_where_no_keyword_result);
                }
            }
        }
    }

    /**
     * Fills the focused row from the last known location when it lies inside a known district;
     * otherwise it empties the row and shows a toast that differs for no fix and for out of area.
     */
    private void selectInputCurrentLocation() {
        if (null == getActivity()) {
            return;
        }

        if (mCurrentControlIndex == null || mControllers.size() <= mCurrentControlIndex) {
            return;
        }

        NewOrderWhereInputController controller = mControllers.get(mCurrentControlIndex);
        Coordinate currentLocation = LocationProvider.getInstance().getLastKnownLocation();

        // No fix, or a coordinate for which emptyIsland() is true, counts as no location.
        if (null == currentLocation || currentLocation.emptyIsland()) {
            controller.setEmpty();
            ToastUtils.show(NewOrderWhereFragment.this, R.string.neworder_where_current_location_notfound);
            return;
        }

        // The district list is copied before the lookup; a null result means the point is outside
        // every district.
        GetDistrictListDTO.District district = DistrictUtil.locationInDistrict(new ArrayList<>(mRuntimeDataCommon.listDistrict()), currentLocation);
        if (null == district) {
            controller.setEmpty();
            ToastUtils.show(NewOrderWhereFragment.this, R.string.neworder_where_current_location_error);
            return;
        }

        // Only a row that still has focus takes the location; processControlData starts its lookup
        // and processInputFocus moves on to the next empty row.
        if (controller.hasFocus()) {
            controller.setLocation(district.districtId,
                    currentLocation,
                    getStringSafety(R.string.neworder_where_current_location));
            processControlData(controller);
            processInputFocus();
        }
    }

    /**
     * Disables the focused row's keyboard and hides it, then enters MODE_MAP, which at once starts
     * reading the address under the map centre.
     */
    private void selectInputMapMode() {
        if (mCurrentControlIndex == null || mControllers.size() <= mCurrentControlIndex) {
            return;
        }

        mControllers.get(mCurrentControlIndex).disableKeyboard();
        KeyboardUtils.hideSoftKeyboard(this);
        toggleSelectionUi(MODE_MAP);
    }

    /**
     * Fetches details for the chosen suggestion behind the loading dialog; the returned coordinate
     * decides the district.
     */
    private void selectInputResult(GooglePlaceModel.AutoCompleteResult autoCompleteResult) {
        if (mCurrentControlIndex == null || mControllers.size() <= mCurrentControlIndex) {
            return;
        }

        mLoadingDialog.show();
        mGooglePlaceModel.placeDetails(autoCompleteResult.placeId, new GooglePlaceModel.PlaceDetailsCallback() {
            @Override
            public void onPlaceDetailsSuccess(String placeId, GooglePlaceModel.PlaceDetailsResult detailsResult) {
                mLoadingDialog.dismiss();
                Activity activity = getActivity();
                if (null == activity) {
                    return;
                }

                NewOrderWhereInputController controller = mControllers.get(mCurrentControlIndex);
                GetDistrictListDTO.District district = DistrictUtil.locationInDistrict(
                        new ArrayList<>(mRuntimeDataCommon.listDistrict()), detailsResult.coordinate
                );

                // An out-of-district place id goes into the shared out-of-range set, so
                // updateInputResult also drops it from later searches, and it is removed from the
                // current list.
                if (null == district) {
                    GooglePlaceIdHelper.getInstance().outOfRangePlaceIds.add(placeId);
                    mNewOrderWhereAdapter.removeItemByPlaceId(placeId);
                    ToastUtils.showShort(activity, R.string.neworder_where_map_out_of_area);
                    return;
                }

                // Only a row that still has focus takes the place; processControlData then starts
                // whatever lookup the controller's new state calls for.
                if (controller.hasFocus()) {
                    controller.setPlace(district.districtId, placeId, detailsResult.name);
                    processControlData(controller);
                    processInputFocus();
                }
            }

            @Override
            public void onPlaceDetailsFailure(String placeId, Exception e) {
                mLoadingDialog.dismiss();
                Activity activity = getActivity();
                if (null == activity) {
                    return;
                }

                ToastUtils.show(activity, R.string.common_exception);
            }
        });
    }

    /**
     * Clears focus to the root layout and hides the keyboard, then focuses the first row with
     * neither a target place id nor a display name. The loop runs backwards, so the last
     * requestFocus call lands on the lowest such index: with rows 1 and 3 empty, row 3 is asked
     * first and row 1 ends up focused. With no empty row the UI returns to MODE_NONE.
     */
    private void processInputFocus() {
        boolean madeSelection = false;
        mLayout.requestFocus();
        KeyboardUtils.hideSoftKeyboard(this);
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            NewOrderWhereInputController controller = mControllers.get(i);
            if (StringUtils.isEmpty(controller.getTargetPlaceId()) && StringUtils.isEmpty(controller.getDisplayName())) {
                controller.requestFocus();
                madeSelection = true;
            }
        }

        if (!madeSelection) {
            toggleSelectionUi(MODE_NONE);
        }
    }

    /**
     * Applies the reverse-geocoded map centre to the focused row only in MODE_MAP, with all three
     * selection fields set and a valid index; otherwise the button press does nothing.
     */
    private void confirmMapPosition() {
        if (mCurrentMode == MODE_MAP &&
                null != mMapSelectedDistrictId &&
                StringUtils.isNotEmpty(mMapSelectedAddress) &&
                StringUtils.isNotEmpty(mMapSelectedPlaceId) &&
                null != mCurrentControlIndex && mCurrentControlIndex < mControllers.size()) {
            NewOrderWhereInputController controller = mControllers.get(mCurrentControlIndex);
            controller.setPlace(mMapSelectedDistrictId, mMapSelectedPlaceId, mMapSelectedAddress);
            processControlData(controller);
            processInputFocus();
        }
    }

    /**
     * Hides the select button and the address card and forgets the previous result, so a moving
     * camera cannot be confirmed with a stale address.
     */
    private void cleanMapSelection() {
        toggleMapSelectButton(MAPSELECTBUTTON_MODE_HIDE);
        mMapSelectedDistrictId = null;
        mMapSelectedPlaceId = null;
        mMapSelectedAddress = null;
        hideAddressHint();
    }

    /**
     * Slides the list through yFraction, 0 for MODE_LIST and 1 for the other modes: NONE to LIST
     * animates from 1 to 0 over 200 ms, while NONE to MAP animates from 1 to 1 and only the
     * visibilities change. The map picker shows only in MODE_MAP, Done only in MODE_NONE, and pins
     * are hidden in MODE_MAP.
     */
    private void toggleSelectionUi(int toMode) {
        int fromMode = mCurrentMode;

        if (fromMode == toMode) {
            return;
        }

        float fromWeight = fromMode == MODE_LIST ? 0f : 1f;
        float toWeight = toMode == MODE_LIST ? 0f : 1f;

        // Any running slide is cancelled so two animators do not drive yFraction at once.
        if (null != mListObjectAnimator) {
            mListObjectAnimator.cancel();
        }
        mListObjectAnimator = ObjectAnimator.ofFloat(mRecyclerViewWrapper, "yFraction", fromWeight, toWeight);
        mListObjectAnimator.setDuration(200);
        mListObjectAnimator.start();

        mMapSelectLayout.setVisibility(toMode == MODE_MAP ? View.VISIBLE : View.GONE);
        mDoneLayout.setVisibility(toMode == MODE_NONE ? View.VISIBLE : View.GONE);

        for (Marker marker : mMarkers) {
            marker.setVisible(toMode != MODE_MAP);
        }

        mCurrentMode = toMode;

        // Entering map mode reads the address under the current centre straight away, without
        // waiting for a camera idle event.
        if (toMode == MODE_MAP) {
            fetchCameraAddress();
            toggleCurrentLocationButton();
        }
    }

    /**
     * Shows the jump-to-current-location button only when a last known location exists.
     */
    private void toggleCurrentLocationButton() {
        if (null == getActivity()) {
            return;
        }

        if (LocationProvider.getInstance().getLastKnownLocation() != null) {
            mMapCurrentButton.setVisibility(View.VISIBLE);
        } else {
            mMapCurrentButton.setVisibility(View.GONE);
        }
    }

    private synchronized void toggleKeywordSearchingProgressBar(boolean visible) {
        mSearchingProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes every pin, then collects coordinates from rows whose latitude or longitude is
     * non-zero, so (0, 0) counts as unset. Pins are then added only for rows in STATE_COMPLETE.
     */
    private synchronized void updateMap() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();

        List<LatLng> latLngs = new ArrayList<>();

        for (int i = 0; i < mControllers.size(); i++) {
            NewOrderWhereInputController controller = mControllers.get(i);
            if (controller.getLatitude() != 0 || controller.getLongitude() != 0) {
                latLngs.add(new LatLng(controller.getLatitude(), controller.getLongitude()));
            }
        }

        // LatLng equality lets the HashSet count distinct points: only the origin filled, or every
        // filled row at the same spot, gives 1, and then every pin uses the via icon.
        boolean singleViaPlace = new HashSet<>(latLngs).size() == 1;

        for (int i = 0; i < mControllers.size(); i++) {
            NewOrderWhereInputController controller = mControllers.get(i);

            // Only controllers in STATE_COMPLETE get a marker, and only those same controllers are
            // later returned by completeInput, so the pins match what Done would send.
            if (controller.getState() == NewOrderWhereInputController.STATE_COMPLETE) {
                BitmapDescriptor bitmapDescriptor;
                if (singleViaPlace) {
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pushpin_via);
                } else if (i == 0) {
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pushpin_start);
                } else if (i == mControllers.size() - 1) {
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pushpin_end);
                } else {
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pushpin_via);
                }

                // An anchor of 0.5, 0.75 puts the map point at the icon's horizontal centre, three
                // quarters of the way down.
                MarkerOptions options = new MarkerOptions()
                        .position(new LatLng(controller.getLatitude(), controller.getLongitude()))
                        .icon(bitmapDescriptor)
                        .anchor(0.5f, 0.75f);

                Marker marker = getMap().addMarker(options);
                mMarkers.add(marker);
                latLngs.add(new LatLng(controller.getLatitude(), controller.getLongitude()));
            }
        }

        // Zooms to fit the collected points; in map mode, or when there are no points, the camera
        // goes to the home town instead.
        if (latLngs.size() > 0 && mCurrentMode != MODE_MAP) {
            mapAutoZoom(mRuntimeDataCommon, latLngs);
        } else {
            mapGoHomeTown(mRuntimeDataCommon);
        }
    }

    /**
     * Centres the map on the last known location, and does nothing when there is no fix.
     */
    private void mapGoCurrentPosition() {
        if (null == getActivity()) {
            return;
        }

        Coordinate currentLocation = LocationProvider.getInstance().getLastKnownLocation();
        if (null != currentLocation) {
            mapGoPosition(new LatLng(currentLocation.latitude, currentLocation.longitude));
        }
    }

    /**
     * Reads the map centre; outside every district it hides the select button and shows the
     * out-of-area hint at once. Inside a district it waits 500 ms and then reverse geocodes, but
     * first before the request and again when the reply arrives it compares the camera with the
     * position captured at the start, and on any change calls refetchCameraAddress instead.
     */
    private void fetchCameraAddress() {
        CameraPosition cameraPosition = getMap().getCameraPosition();
        Coordinate coordinate = new Coordinate(cameraPosition.target.latitude, cameraPosition.target.longitude);

        GetDistrictListDTO.District district = DistrictUtil.locationInDistrict(
                new ArrayList<>(mRuntimeDataCommon.listDistrict()), coordinate);

        if (null == district) {
            toggleMapSelectButton(MAPSELECTBUTTON_MODE_HIDE);
            showAddressHint(getStringSafety(R.string.neworder_where_map_out_of_area));
            return;
        }

        // Restarting the delay on every call means only the last of several quick calls runs.
        mCameraIdleHandler.removeCallbacksAndMessages(null);
        mCameraIdleHandler.postDelayed(() -> {
            // There is no row to fill if focus was lost during the delay.
            if (mCurrentControlIndex == null) {
                return;
            }

            CameraPosition innerCameraPosition = getMap().getCameraPosition();
            if (innerCameraPosition == null || !innerCameraPosition.equals(cameraPosition)) {
                refetchCameraAddress(innerCameraPosition);
                return;
            }

            showAddressHint(getStringSafety(R.string.neworder_where_map_loading));

            Coordinate innerCoordinate = new Coordinate(innerCameraPosition.target.latitude, innerCameraPosition.target.longitude);
            mGooglePlaceModel.geocodeQuery(innerCoordinate, new GooglePlaceModel.GeocodeQueryCallback() {
                @Override
                public void onGeocodeQuerySuccess(Coordinate location, List<GooglePlaceModel.GeocodeQueryResult> results) {
                    CameraPosition innerCameraPosition2 = getMap().getCameraPosition();
                    if (innerCameraPosition2 == null || !innerCameraPosition2.equals(cameraPosition)) {
                        refetchCameraAddress(innerCameraPosition2);
                        return;
                    }

                    // The first geocode result, with the district found before the delay, becomes
                    // the selection and the select button appears; showAddressHint(null) then
                    // displays the stored address.
                    if (results.size() > 0) {
                        GooglePlaceModel.GeocodeQueryResult result = results.get(0);
                        mMapSelectedDistrictId = district.districtId;
                        mMapSelectedPlaceId = result.placeId;
                        mMapSelectedAddress = result.formattedAddress;
                        toggleMapSelectButton(MAPSELECTBUTTON_MODE_SHOW);
                        showAddressHint(null);
                    } else {
                        // No result, like a failed request, only shows the error hint in the
                        // address card.
                        showAddressHint(getStringSafety(R.string.neworder_where_map_exception));
                    }
                }

                @Override
                public void onGeocodeQueryFailure(Coordinate location, Exception e) {
                    showAddressHint(getStringSafety(R.string.neworder_where_map_exception));
                }
            });
        }, 500);
    }


    /**
     * Refetches only when the current position equals the last idle one, which means the camera
     * has stopped there; while it is still moving, the next onCameraIdle starts the fetch instead.
     */
    final void refetchCameraAddress(CameraPosition currentCameraPosition) {
        if (mLastIdleCameraPosition != null && mLastIdleCameraPosition.equals(currentCameraPosition)) {
            fetchCameraAddress();
        }
    }

    /**
     * Always shows the card; a null or empty text falls back to the stored selected address.
     */
    final void showAddressHint(String address) {
        mMapSelectAddressLayout.setVisibility(View.VISIBLE);
        mMapSelectAddressTextView.setText(StringUtils.defaultIfEmpty(address, mMapSelectedAddress));
    }

    private void hideAddressHint() {
        mMapSelectAddressLayout.setVisibility(View.GONE);
        mMapSelectAddressTextView.setText("");
    }

    /**
     * Scales the select button, where LOADING and SHOW count as scale 1 and HIDE as 0: HIDE to
     * SHOW grows from 0 to 1 with overshoot over 150 ms, and SHOW to HIDE shrinks from 1 to 0
     * while accelerating. Asking for the current state does nothing.
     */
    final void toggleMapSelectButton(int toMapSelectMode) {
        int fromMapSelectMode = mCurrentMapSelectMode;

        if (fromMapSelectMode == toMapSelectMode) {
            return;
        }

        float fromWeight = fromMapSelectMode == MAPSELECTBUTTON_MODE_LOADING ||
                fromMapSelectMode == MAPSELECTBUTTON_MODE_SHOW ? 1f : 0f;
        float toWeight = toMapSelectMode == MAPSELECTBUTTON_MODE_HIDE ? 0f : 1f;

        // Any running scale animation is cancelled so it cannot finish over the new one.
        if (null != mMapSelectAnimatorSet) {
            mMapSelectAnimatorSet.cancel();
        }
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(mMapSelectButton, "scaleX", fromWeight, toWeight);
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(mMapSelectButton, "scaleY", fromWeight, toWeight);

        if (toMapSelectMode == MAPSELECTBUTTON_MODE_HIDE) {
            xAnimator.setInterpolator(new AccelerateInterpolator());
            yAnimator.setInterpolator(new AccelerateInterpolator());
        } else {
            xAnimator.setInterpolator(new OvershootInterpolator());
            yAnimator.setInterpolator(new OvershootInterpolator());
        }

        xAnimator.setDuration(150);
        yAnimator.setDuration(150);

        mMapSelectAnimatorSet = new AnimatorSet();
        mMapSelectAnimatorSet.playTogether(xAnimator, yAnimator);
        mMapSelectAnimatorSet.start();

        mCurrentMapSelectMode = toMapSelectMode;
    }

    /**
     * Starts speech recognition and keeps the returned request id for checkSpeechResult; a null id
     * shows an error toast and returns false to the controller.
     */
    private boolean getSpeechRecognition() {
        Activity activity = getActivity();
        if (null == activity) {
            return false;
        }

        mResourceRequestId = SpeechRequest.getInstance().startRecognition(
                activity,
                null,
                activity.getString(R.string.neworder_where_item_placeholder)
        );

        if (null == mResourceRequestId) {
            ToastUtils.show(activity, R.string.common_exception);
            return false;
        }

        return true;
    }

    /**
     * Passes the speech result text to every row waiting for one, then always clears the request
     * id so the same result is not applied again on the next resume.
     */
    private void checkSpeechResult() {
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        if (null != mResourceRequestId && mControllers != null) {
            String resultText = SpeechRequest.getInstance().getResult(activity, mResourceRequestId);

            for (NewOrderWhereInputController controller : mControllers) {
                if (controller.isAwaitingSpeechResult()) {
                    controller.fulfillSpeechResult(resultText);
                }
            }
        }

        mResourceRequestId = null;
    }

    /**
     * Records the idle position for refetchCameraAddress and, in map mode, reads the address under
     * the new centre.
     */
    @Override
    public void onCameraIdle() {
        mLastIdleCameraPosition = getMap().getCameraPosition();

        if (mCurrentMode == MODE_MAP) {
            fetchCameraAddress();
        }
    }

    /**
     * Any camera movement in map mode throws away the current selection until the next idle.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (mCurrentMode == MODE_MAP) {
            cleanMapSelection();
        }
    }

    /**
     * Only STATE_LOCATION and STATE_PENDING start a lookup, one by coordinate and one by place id; the
     * controller is its own callback.
     */
    private void processControlData(NewOrderWhereInputController controller) {
        // Rows in any other state start nothing, so calling this for an empty or completed row
        // does nothing.
        if (controller.getState() == NewOrderWhereInputController.STATE_LOCATION) {
            mGooglePlaceModel.geocodeQuery(controller.getTargetCoordinate(), controller);
        } else if (controller.getState() == NewOrderWhereInputController.STATE_PENDING) {
            mGooglePlaceModel.placeDetails(controller.getTargetPlaceId(), controller);
        }
    }

    /**
     * Runs after every lookup outcome reported by a controller; it goes back into the Done flow
     * only while Done is waiting.
     */
    private void processControlDataCallback() {
        if (mWaitingAsyncProcessComplete) {
            completeInput();
        }
    }

    /**
     * The checks run in a fixed order: any controller in STATE_ERROR opens the error dialog first;
     * otherwise any still in STATE_LOCATION or STATE_PENDING opens the waiting dialog; only when neither is found is
     * the list built and passed to the callback.
     */
    private void completeInput() {
        boolean hasError = false;
        for (int i = 0; i < mControllers.size(); i++) {
            NewOrderWhereInputController controller = mControllers.get(i);
            if (controller.getState() == NewOrderWhereInputController.STATE_ERROR) {
                hasError = true;
                break;
            }
        }

        if (hasError) {
            mCompleteProcessErrorDialog.show();
            return;
        }

        boolean hasProcessing = false;
        for (int i = 0; i < mControllers.size(); i++) {
            NewOrderWhereInputController controller = mControllers.get(i);
            if (controller.getState() == NewOrderWhereInputController.STATE_PENDING ||
                    controller.getState() == NewOrderWhereInputController.STATE_LOCATION) {
                hasProcessing = true;
                break;
            }
        }

        // The flag makes each later lookup outcome call completeInput again: with two pending
        // rows, the first reply finds one still pending and waits again, and the second lets the
        // list be built.
        if (hasProcessing) {
            mWaitingAsyncProcessComplete = true;
            mCompleteProcessAsyncDialog.show();
            return;
        }

        // Clearing the flag and dismissing the waiting dialog here closes a Done flow that had
        // been waiting.
        mWaitingAsyncProcessComplete = false;
        mCompleteProcessAsyncDialog.dismiss();

        // Only STATE_COMPLETE controllers are included, so empty inputs are dropped and the list can
        // be shorter than the number of rows, or empty.
        ArrayList<OrderWhere> orderWhere = new ArrayList<>();
        for (int i = 0; i < mControllers.size(); i++) {
            NewOrderWhereInputController controller = mControllers.get(i);
            if (controller.getState() == NewOrderWhereInputController.STATE_COMPLETE) {
                orderWhere.add(new OrderWhere(controller.getDistrictId(), controller.getName(), controller.getAddress(),
                        controller.getLatitude(), controller.getLongitude()));
            }
        }

        // Without a callback the list is built and then dropped.
        if (null != mCallback) {
            mCallback.onWhereUpdated(orderWhere);
        }
    }

    /**
     * Resets each failed row and restarts its lookup, then runs completeInput, which waits again
     * if those rows are now pending.
     */
    private void completeInputRetryError() {
        for (int i = 0; i < mControllers.size(); i++) {
            NewOrderWhereInputController controller = mControllers.get(i);
            if (controller.getState() == NewOrderWhereInputController.STATE_ERROR) {
                controller.resetError();
                processControlData(controller);
            }
        }
        completeInput();
    }

    /**
     * Empties the failed rows so completeInput leaves them out of the list.
     */
    private void completeInputRemoveError() {
        for (int i = 0; i < mControllers.size(); i++) {
            NewOrderWhereInputController controller = mControllers.get(i);
            if (controller.getState() == NewOrderWhereInputController.STATE_ERROR) {
                controller.setEmpty();
            }
        }
        completeInput();
    }

    /**
     * Stops waiting for Done and leaves the rows and their lookups as they are, so a later outcome
     * no longer finishes the flow.
     */
    private void completeInputCancel() {
        mWaitingAsyncProcessComplete = false;
        mCompleteProcessAsyncDialog.dismiss();
    }
}
