/*
 * Builds the driver's settings list as a RecyclerView: each row tap opens a dialog, adds a child
 * fragment or sends a server request, and the row texts are read back from this fragment through a
 * data provider. On every resume it starts three fetches (profile, services, pairing code), each
 * made only after SessionProvideModel grants a driver session. Each caller reports to onSuccess or
 * onFailure here, which passes the response to the parser for the same operation; the parser's
 * callback then reaches a matching Success or Exception method that stores the result in a field
 * and refreshes the adapter. Those fields serve as both cache and readiness marker: null means not
 * loaded or being reloaded, and the mFetching flags stop a row tap from starting a duplicate
 * request. Logout, shutdown and restart are not carried out here; they are forwarded to the
 * Callback registered by the host.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.afollestad.materialdialogs.list.DialogMultiChoiceExtKt;
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.common.primitives.Ints;

import hk.renronor.gws.android.afragment.ui.fragmentmanage.FragmentStore;
import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.NotificationModel;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.bg.objects.exception.DeliberatelyException;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androiddriver.main.UIPreference;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.activities.base.BaseActivity;
import hk.renronor.smv.androiddriver.ui.context.BaseContextWrapper;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androiddriver.ui.helpers.TabActivityHelper;
import hk.renronor.smv.androiddriver.ui.recyclerviews.adapters.MoreAdapter;
import hk.renronor.smv.androiddriver.ui.utils.CommonUtil;
import hk.renronor.smv.androiddriver.ui.utils.DateTimeUtils;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverCodeCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverProfileCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverServiceCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutDriverCodeCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutDriverServiceCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverCodeParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverProfileParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverServiceParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PutDriverCodeParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PutDriverServiceParser;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.models.location.LocationProvider;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.config.ServerConfigDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverCodeDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverProfileDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverServiceDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetServiceListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PutDriverCodeDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.events.FirebaseTokenChangeEvent;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.bg.utils.ArrayUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;
import hk.renronor.smv.androidlibrary.ui.helper.EnumTranslator;
import hk.renronor.smv.androidlibrary.ui.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the CallerCallback of all five request callers made in setupApi, so every network result
 * for this screen comes back through onSuccess and onFailure below.
 */
public class MoreFragment extends BaseFragment implements RequestCaller.CallerCallback {
    /**
     * Fragment-store tags for the two child fragments. restoreFragments looks the children up by
     * these exact strings after recreation, so they must match the tags passed to add in
     * requestProfileFragment and requestValidationFragment.
     */
    private static final String TAG_FRAGMENTPROFILE = "morefragment:fragmentprofile";
    private static final String TAG_FRAGMENTVALIDATION = "morefragment:fragmentvalidation";

    /**
     * Runtime data for the "DRIVER" scope, assigned in onCreateView. Used to turn service ids into
     * localized names and to translate relation types in the reminder message.
     */
    private IRuntimeDataCommon mRuntimeDataCommon;

    private RecyclerView mListRecyclerView;
    private LinearLayoutManager mListLayoutManager;
    private MoreAdapter mMoreAdapter;

    /**
     * Non-cancelable "please wait" dialog shown while a put request is in flight. Both the success
     * and the exception handler of each put dismiss it, so every path that shows it also closes
     * it.
     */
    private Dialog mLoadingDialog;
    /**
     * Shared by all five callers and all five parsers created in setupApi; each parser is
     * constructed with the same instance as the caller of its operation.
     */
    private Bundle mBundle;

    private GetDriverProfileCaller mGetDriverProfileCaller;
    private GetDriverCodeCaller mGetDriverCodeCaller;
    private PutDriverCodeCaller mPutDriverCodeCaller;
    private GetDriverServiceCaller mGetDriverServiceCaller;
    private PutDriverServiceCaller mPutDriverServiceCaller;

    private GetDriverProfileParser mGetDriverProfileParser;
    private GetDriverCodeParser mGetDriverCodeParser;
    private PutDriverCodeParser mPutDriverCodeParser;
    private GetDriverServiceParser mGetDriverServiceParser;
    private PutDriverServiceParser mPutDriverServiceParser;

    /**
     * Child fragments added through the fragment store, or null. Keeping them lets a repeated tap
     * return early instead of adding a duplicate, and lets the dismiss methods remove the exact
     * instance that was added.
     */
    private ProfileFragment mProfileFragment;
    private ValidationFragment mValidationFragment;

    /**
     * Profile data from the last successful fetch. Set to null at the start of every
     * fetchDriverProfile and filled only in fetchDriverProfileSuccess.
     */
    private List<GetDriverProfileDTO.Carrier> mCarriers;
    private List<GetDriverProfileDTO.CarrierRelation> mCarrierRelations;
    /**
     * Service ids the driver accepts, or null while unknown. The Services row, the provider's
     * acceptServices text and checkFresh all treat null as "not loaded yet".
     */
    private List<Integer> mDriverServices;
    /**
     * Selection sent by the last updateDriverService. It replaces mDriverServices only after the
     * server confirms, and the retry button in the failure dialog resends it unchanged.
     */
    private List<Integer> mPendingDriverServices;
    /**
     * One entry per carrier that has at least one matching relation in the profile, holding its
     * localized name and phone number. Null until a profile fetch succeeds, and the Call row uses
     * null to decide whether to refetch.
     */
    private List<CarrierPhoneNumberContainer> mCarrierPhoneNumbers;

    /**
     * Each flag is set when its fetch starts and cleared in both its success and its exception
     * path. Readiness checks require a non-null result and a cleared flag together.
     */
    private boolean mFetchingProfile = false;
    private boolean mFetchingServices = false;
    private boolean mFetchingCode = false;

    /**
     * Null while the pairing code is being fetched, and the empty string while a reset is pending.
     * The PairingCode row treats both as blank.
     */
    private String mDriverCode;
    private String mVersionCode;


    /**
     * Counts taps on the VersionCode row. Nothing in this fragment resets it, so the count keeps
     * rising for as long as the instance lives.
     */
    private int mMakeCrashCounter = 0;


    public MoreFragment() {
    }

    @Override
    public boolean canBack() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        // Assigned before the adapter and data provider are built, because acceptServices and
        // showDriverService read it to resolve service ids.
        mRuntimeDataCommon = RuntimeData.getCommon("DRIVER");

        {
            mListRecyclerView = (RecyclerView)view.findViewById(R.id.rvList);
            mListLayoutManager = new LinearLayoutManager(getActivity());
            mMoreAdapter = new MoreAdapter();
            // Row-tap dispatcher keyed on the row type. Most cases also log a "click" event to
            // Answers with the row name under "More-List". NotificationTest does not log, and
            // VersionCode skips its log on the tap that throws.
            mMoreAdapter.setListener(type -> {
                // A tap is dropped completely, with no action and no log, whenever SClick.check
                // rejects the shared "sclick:button-click" key.
                if (!SClick.check("sclick:button-click")) {
                    return;
                }

                switch(type) {
                    case Profile:
                        requestProfileFragment();

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "Profile"));
                        break;
                    case Services:
                        // When services are unknown, the tap shows a toast and starts a fetch
                        // unless one is already running. The picker does not open when that fetch
                        // returns; it opens on a later tap, or from checkFresh on a fresh launch.
                        if (mDriverServices == null) {
                            ToastUtils.show(this, R.string.common_please_wait);

                            if (!mFetchingServices) {
                                fetchDriverService();
                            }
                        }
                        else {
                            showDriverService();
                        }

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "Services"));
                        break;
                    case PairingCode:
                        // Blank covers both states of the code: null while a fetch is running, and
                        // "" after resetPairingCode while its put request is pending. Either way
                        // the tap toasts and only starts a fetch if none is in flight.
                        if (StringUtils.isBlank(mDriverCode)) {
                            ToastUtils.show(this, R.string.common_please_wait);

                            if (!mFetchingCode) {
                                fetchDriverCode();
                            }
                        }
                        else {
                            // With a code available, the user must confirm before resetPairingCode
                            // runs. That method blanks the shown code and sends the put request.
                            final com.afollestad.materialdialogs.MaterialDialog dialog = new com.afollestad.materialdialogs.MaterialDialog(getActivity(), com.afollestad.materialdialogs.MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                                    .message(R.string.more_update_pairing_code_message, null, null)
                                    .positiveButton(R.string.more_update_pairing_code_reset, null, materialDialog -> {
                                        resetPairingCode();

                                        materialDialog.dismiss();
                                        return null;
                                    })
                                    .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                                        materialDialog.dismiss();
                                        return null;
                                    });

                            dialog.show();
                            ensureDialogSafe(dialog);
                        }

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "PairingCode"));
                        break;
                    case Validation:
                        requestValidationFragment();

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "Validation"));
                        break;
                    case Call:
                        // mCarrierPhoneNumbers stays null until a profile fetch succeeds, so this
                        // tap only restarts the fetch, with no toast and no dialog. The call list
                        // appears on the next tap after the response. Unlike the Services and
                        // PairingCode rows, there is no in-flight check here.
                        if (mCarrierPhoneNumbers == null) {
                            fetchDriverProfile();
                        }
                        else {
                            carrierPhoneNumbers();
                        }

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "Call"));
                        break;
                    case Logout:
                        // Logout confirmation. OK calls logout, which forwards to the host
                        // callback, and then dismisses the dialog.
                        final com.afollestad.materialdialogs.MaterialDialog dialog = new com.afollestad.materialdialogs.MaterialDialog(getActivity(), com.afollestad.materialdialogs.MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                                .message(R.string.more_logout_confirm_message, null, null)
                                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                                    logout();

                                    materialDialog.dismiss();
                                    return null;
                                })
                                .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                                    materialDialog.dismiss();
                                    return null;
                                });

                        dialog.show();
                        ensureDialogSafe(dialog);

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "Logout"));
                        break;
                    case Shutdown:
                        // Shutdown confirmation. OK calls shutdown and returns without calling
                        // dismiss, while cancel dismisses.
                        final com.afollestad.materialdialogs.MaterialDialog shutdownDialog = new com.afollestad.materialdialogs.MaterialDialog(getActivity(), com.afollestad.materialdialogs.MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                                .message(R.string.more_shutdown_confirm_message, null, null)
                                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                                    shutdown();
                                    return null;
                                })
                                .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                                    materialDialog.dismiss();
                                    return null;
                                });

                        shutdownDialog.show();
                        ensureDialogSafe(shutdownDialog);

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "Shutdown"));
                        break;
                    case Restart:
                        // Restart confirmation. OK only calls onRequireRestart when a host
                        // callback is registered; with no callback set, OK does nothing and leaves
                        // the dialog open.
                        final com.afollestad.materialdialogs.MaterialDialog restartDialog = new com.afollestad.materialdialogs.MaterialDialog(getActivity(), com.afollestad.materialdialogs.MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                                .message(R.string.more_restart_confirm_message, null, null)
                                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                                    if (mCallback != null) {
                                        mCallback.onRequireRestart();
                                    }

                                    return null;
                                })
                                .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                                    materialDialog.dismiss();
                                    return null;
                                });

                        restartDialog.show();
                        ensureDialogSafe(restartDialog);

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "Restart"));
                        break;
                    case VersionCode:
                        // Taps one to six only increment the counter and log. From the seventh tap
                        // on, DeliberatelyException is thrown out of the click listener, so the
                        // log call below is never reached for those taps.
                        mMakeCrashCounter += 1;
                        if (mMakeCrashCounter >= 7) {
                            throw new DeliberatelyException();
                        }

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "VersionCode"));
                        break;
                    case NotificationTest:
                        // The positive button sends two test notifications through
                        // testNotification. This dialog is shown without ensureDialogSafe and
                        // without a click log.
                        MaterialDialog notificationTestDialog = new MaterialDialog(getActivity(), MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                                .message(R.string.more_info_test_notification_description, null, null)
                                .positiveButton(R.string.more_info_test_notification_start, null, materialDialog -> {
                                    testNotification();
                                    materialDialog.dismiss();
                                    return null;
                                });

                        // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE were added at API
                        // 26 (Build O), so the settings shortcut button is only added on that
                        // level and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notificationTestDialog.negativeButton(R.string.more_info_test_notification_setting, null, materialDialog -> {
                                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                                startActivity(intent);
                                materialDialog.dismiss();
                                return null;
                            });
                        }

                        notificationTestDialog.show();
                        break;
                    case NotifyNotificationLevel1:
                        // All five notification rows share notificationSetting and differ only in
                        // the stored item they edit. The description text for each row comes from
                        // getNotificationSettingDescription for the same item.
                        notificationSetting(NotificationModel.NotificationSettingItem.Level1);

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "NotificationSettingLevel1"));
                        break;
                    case NotifyNotificationLevel2:
                        notificationSetting(NotificationModel.NotificationSettingItem.Level2);

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "NotificationSettingLevel2"));
                        break;
                    case NotifyNotificationLevel3:
                        notificationSetting(NotificationModel.NotificationSettingItem.Level3);

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "NotificationSettingLevel3"));
                        break;
                    case NotifyNotificationBooking:
                        notificationSetting(NotificationModel.NotificationSettingItem.Booking);

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "NotificationSettingBooking"));
                        break;
                    case NotifyNotificationReminder:
                        notificationSetting(NotificationModel.NotificationSettingItem.Reminder);

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "NotificationSettingReminder"));
                        break;
                    case FontScale:
                        fontScale();

                        Answers.getInstance().logCustom(new CustomEvent("click")
                                .putCustomAttribute("More-List", "FontScale"));
                        break;
                    default:
                        break;
                }
            });
            // The adapter calls these methods to get each row's text. Each returns "" or a
            // fallback string instead of null when data is missing or the fragment has no
            // activity.
            mMoreAdapter.setDataProvider(new MoreAdapter.DataProvider() {
                @Override
                public String acceptServices() {
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return "";
                    }

                    // Null services give an empty row. Otherwise each id is looked up in the
                    // runtime service list, unknown ids are skipped, and names in the current
                    // language are joined with ", ". For example, ids [3, 9] where only 3 is known
                    // produce just that one name.
                    if (mDriverServices == null) {
                        return "";
                    }

                    List<String> nameList = new ArrayList<>();
                    for (Integer serviceValue : mDriverServices) {
                        GetServiceListDTO.Service service = mRuntimeDataCommon.getService(serviceValue);

                        if (service == null) {
                            continue;
                        }
                        nameList.add(service.name.get(UIResource.getCurrentLanguageString(activity)));
                    }

                    return StringUtils.join(nameList, ", ");
                }

                @Override
                public String pairingCode() {
                    // defaultString turns a null code (fetch in progress) into "", so the row
                    // never shows the text "null".
                    return StringUtils.defaultString(mDriverCode, "");
                }

                @Override
                public String notificationLevel1() {
                    return MoreFragment.this.getNotificationSettingDescription(NotificationModel.NotificationSettingItem.Level1);
                }

                @Override
                public String notificationLevel2() {
                    return MoreFragment.this.getNotificationSettingDescription(NotificationModel.NotificationSettingItem.Level2);
                }

                @Override
                public String notificationLevel3() {
                    return MoreFragment.this.getNotificationSettingDescription(NotificationModel.NotificationSettingItem.Level3);
                }

                @Override
                public String notificationBooking() {
                    return MoreFragment.this.getNotificationSettingDescription(NotificationModel.NotificationSettingItem.Booking);
                }

                @Override
                public String notificationReminder() {
                    return MoreFragment.this.getNotificationSettingDescription(NotificationModel.NotificationSettingItem.Reminder);
                }

                @Override
                public String versionCode() {
                    return StringUtils.defaultString(mVersionCode, "");
                }

                @Override
                public String pushService() {
                    // Reads the sticky FirebaseTokenChangeEvent from the default EventBus. An
                    // event with a non-empty token gives the "yes" text; no event, or an empty
                    // token, gives the "no" text.
                    FirebaseTokenChangeEvent event = EventBus.getDefault().getStickyEvent(FirebaseTokenChangeEvent.class);
                    if (event != null && StringUtils.isNotEmpty(event.token)) {
                        return getStringSafety(R.string.more_info_pushtoken_yes);
                    }
                    else {
                        return getStringSafety(R.string.more_info_pushtoken_no);
                    }
                }

                @Override
                public String latestLocated() {
                    if (getActivity() == null) {
                        return "";
                    }

                    // The last element of the location history is taken as the newest fix. Its
                    // time is formatted with "dd/MM HH:mm" in the device locale, that is day and
                    // month then 24-hour time, and passed to the format string together with
                    // latitude and longitude. An empty history gives the "empty" text.
                    List<Location> locations = LocationProvider.getInstance().getLocationHistory();
                    if (locations.size() > 0) {
                        Location latestLocation = locations.get(locations.size() - 1);
                        String datetimeText = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new Date(latestLocation.getTime()));
                        return String.format(getStringSafety(R.string.more_info_latestlocated_format), datetimeText, latestLocation.getLatitude(), latestLocation.getLongitude());
                    }
                    else {
                        return getStringSafety(R.string.more_info_latestlocated_empty);
                    }
                }
            });
            {
                mListRecyclerView.setLayoutManager(mListLayoutManager);
                mListRecyclerView.setAdapter(mMoreAdapter);
            }
        }
        {
            // Built once and reused by both put flows. cancelable(false) keeps the user from
            // dismissing it while a request is pending; only the response handlers close it.
            mLoadingDialog = new com.afollestad.materialdialogs.MaterialDialog(getActivity(), com.afollestad.materialdialogs.MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                    .message(R.string.common_please_wait, null, null)
                    .cancelable(false);

            ensureDialogSafe(mLoadingDialog);
        }

        // restoreFragments reconnects callbacks on child fragments found after recreation.
        // setupApi must run before onResume, because the fetches there call the callers it
        // creates.
        restoreFragments(savedInstanceState);
        setupApi();

        return view;
    }

    /**
     * The host should call this before the user reaches Logout, Shutdown, Restart or font scale.
     * Every use of mCallback checks for null, so with no callback those actions silently do
     * nothing.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView because getVersionCode refreshes mMoreAdapter, which is created
        // there.
        getVersionCode();
    }

    @Override
    public void onResume () {
        super.onResume();

        // Each resume reloads all three resources, and each fetch first nulls its cached field, so
        // the related rows read empty until the responses arrive. checkFresh and
        // checkRelationshipRemindHash are also called from the fetch success handlers, which is
        // where they see the reloaded data.
        fetchDriverProfile();
        fetchDriverService();
        fetchDriverCode();
        checkFresh();
        checkRelationshipRemindHash();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the fragment becomes visible again, the adapter re-reads every provider value so
        // the rows reflect any settings that changed meanwhile.
        if (!hidden) {
            if (mMoreAdapter != null) {
                mMoreAdapter.update();
            }
        }

        super.onHiddenChanged(hidden);
    }

    // region RequestCaller.CallerCallback

    @Override
    public void onSuccess(RequestCaller requestCaller) {
        // Matches the finished caller by equals against each stored caller and runs the parser for
        // the same operation. parseLast then reaches the Success or Exception method through the
        // callback set in setupApi. A caller not in this list is ignored.
        if (requestCaller.equals(mGetDriverProfileCaller)) { // GetDriverProfile
            mGetDriverProfileParser.parseLast();
        }
        else if (requestCaller.equals(mGetDriverCodeCaller)) { // GetDriverCode
            mGetDriverCodeParser.parseLast();
        }
        else if (requestCaller.equals(mPutDriverCodeCaller)) { // PutDriverCode
            mPutDriverCodeParser.parseLast();
        }
        else if (requestCaller.equals(mGetDriverServiceCaller)) { // GetDriverService
            mGetDriverServiceParser.parseLast();
        }
        else if (requestCaller.equals(mPutDriverServiceCaller)) { // PutDriverService
            mPutDriverServiceParser.parseLast();
        }

    }

    @Override
    public void onFailure(RequestCaller requestCaller, Exception e) {
        // Request failures bypass the parsers and go straight to the same exception handlers the
        // parsers use. Both paths therefore clear the same fetching flags and close the same
        // loading dialog.
        if (requestCaller.equals(mGetDriverProfileCaller)) { // GetDriverProfile
            fetchDriverProfileException(e);
        }
        else if (requestCaller.equals(mGetDriverCodeCaller)) { // GetDriverCode
            fetchDriverCodeException(e);
        }
        else if (requestCaller.equals(mPutDriverCodeCaller)) { // PutDriverCode
            updateDriverCodeException(e);
        }
        else if (requestCaller.equals(mGetDriverServiceCaller)) { // GetDriverService
            fetchDriverServiceException(e);
        }
        else if (requestCaller.equals(mPutDriverServiceCaller)) { // PutDriverService
            updateDriverServiceException(e);
        }

    }

    // endregion RequestCaller.CallerCallback

    private void restoreFragments(Bundle savedInstanceState) {

        // Without a fragment store, nothing can be looked up or reattached, so the fields stay as
        // they are.
        FragmentStore fragmentStore = getFragmentStore();

        if (fragmentStore == null) {
            return;
        }

        // Children are looked up by tag only when state is being restored. On a first creation the
        // fields keep their current values, which are null in a new instance.
        if (savedInstanceState != null) {
            mProfileFragment = (ProfileFragment) fragmentStore.findFragmentByTag(TAG_FRAGMENTPROFILE);
            mValidationFragment = (ValidationFragment) fragmentStore.findFragmentByTag(TAG_FRAGMENTVALIDATION);
        }

        // Reattaching the callbacks makes dismiss and restart requests from a restored child reach
        // this instance.
        if (mProfileFragment != null) {
            mProfileFragment.setCallback(mProfileFragmentCallback);
        }
        if (mValidationFragment != null) {
            mValidationFragment.setCallback(mValidationFragmentCallback);
        }
    }

    /**
     * Profile child callback. A dismiss request removes the child; a restart request removes it
     * first and then asks the host to restart.
     */
    private ProfileFragment.Callback mProfileFragmentCallback = new ProfileFragment.Callback() {
        @Override
        public void onRequestDismiss() {
            dismissProfileFragment();
        }

        @Override
        public void onRequestRestart() {
            dismissProfileFragment();

            if (mCallback != null) {
                mCallback.onRequireRestart();
            }
        }
    };

    /**
     * Does nothing if the current profile child is still added, which prevents stacking
     * duplicates. A stale instance that is no longer added is removed before a new one is created,
     * given the callback, registered with the current tab through TabActivityHelper, and added to
     * flMainContainer under its tag.
     */
    private void requestProfileFragment() {

        FragmentStore fragmentStore = getFragmentStore();

        if (fragmentStore == null) {
            return;
        }

        if (mProfileFragment != null) {
            if (mProfileFragment.isAdded()) {
                return;
            }

            dismissProfileFragment();
        }

        mProfileFragment = new ProfileFragment();
        mProfileFragment.setCallback(mProfileFragmentCallback);
        TabActivityHelper.addFragmentToCurrentTab(this, TAG_FRAGMENTPROFILE);
        fragmentStore.add(R.id.flMainContainer, mProfileFragment, TAG_FRAGMENTPROFILE);
    }

    /**
     * Removes the tracked instance from flMainContainer and clears the field, so the next request
     * always builds a fresh child. With no fragment store the field is left set.
     */
    private void dismissProfileFragment() {
        FragmentStore fragmentStore = getFragmentStore();

        if (fragmentStore == null) {
            return;
        }

        if (mProfileFragment != null) {
            fragmentStore.remove(R.id.flMainContainer, mProfileFragment);
            mProfileFragment = null;
        }


    }

    /**
     * The validation child only ever asks to be dismissed.
     */
    private ValidationFragment.Callback mValidationFragmentCallback = () -> {
        dismissValidationFragment();
    };

    /**
     * Same guard-then-add sequence as requestProfileFragment, using the validation tag and
     * callback.
     */
    private void requestValidationFragment() {
        FragmentStore fragmentStore = getFragmentStore();

        if (fragmentStore == null) {
            return;
        }

        if (mValidationFragment != null) {
            if (mValidationFragment.isAdded()) {
                return;
            }

            dismissValidationFragment();
        }

        mValidationFragment = new ValidationFragment();
        mValidationFragment.setCallback(mValidationFragmentCallback);
        TabActivityHelper.addFragmentToCurrentTab(this, TAG_FRAGMENTVALIDATION);
        fragmentStore.add(R.id.flMainContainer, mValidationFragment, TAG_FRAGMENTVALIDATION);
    }

    /**
     * Mirror of dismissProfileFragment for the validation child.
     */
    private void dismissValidationFragment() {
        FragmentStore fragmentStore = getFragmentStore();

        if (fragmentStore == null) {
            return;
        }

        if (mValidationFragment != null) {
            fragmentStore.remove(R.id.flMainContainer, mValidationFragment);
            mValidationFragment = null;
        }
    }

    /**
     * Pairs each caller with the parser for the same operation, all over one new Bundle. Callers
     * report to this fragment's onSuccess and onFailure, and each parser reports to the Success or
     * Exception method named after its operation.
     */
    private void setupApi() {
        mBundle = new Bundle();

        {
            mGetDriverProfileCaller = new GetDriverProfileCaller(mBundle);
            mGetDriverProfileCaller.setCallerCallback(this);

            mGetDriverCodeCaller = new GetDriverCodeCaller(mBundle);
            mGetDriverCodeCaller.setCallerCallback(this);

            mPutDriverCodeCaller = new PutDriverCodeCaller(mBundle);
            mPutDriverCodeCaller.setCallerCallback(this);

            mGetDriverServiceCaller = new GetDriverServiceCaller(mBundle);
            mGetDriverServiceCaller.setCallerCallback(this);

            mPutDriverServiceCaller = new PutDriverServiceCaller(mBundle);
            mPutDriverServiceCaller.setCallerCallback(this);

            mGetDriverProfileParser = new GetDriverProfileParser(mBundle);
            mGetDriverProfileParser.setCallback(new GetDriverProfileParser.Callback() {
                @Override
                public void onSuccess(GetDriverProfileDTO getDriverProfileDTO) {
                    fetchDriverProfileSuccess(getDriverProfileDTO);
                }

                @Override
                public void onFailure(Exception e) {
                    fetchDriverProfileException(e);
                }
            });

            mGetDriverCodeParser = new GetDriverCodeParser(mBundle);
            mGetDriverCodeParser.setCallback(new GetDriverCodeParser.Callback() {
                @Override
                public void onSuccess(GetDriverCodeDTO getDriverCodeDTO) {
                    fetchDriverCodeSuccess(getDriverCodeDTO);
                }

                @Override
                public void onFailure(Exception e) {
                    fetchDriverCodeException(e);
                }
            });

            mPutDriverCodeParser = new PutDriverCodeParser(mBundle);
            mPutDriverCodeParser.setCallback(new PutDriverCodeParser.Callback() {
                @Override
                public void onSuccess(PutDriverCodeDTO putDriverCodeDTO) {
                    updateDriverCodeSuccess(putDriverCodeDTO);
                }

                @Override
                public void onFailure(Exception e) {
                    updateDriverCodeException(e);
                }
            });

            mGetDriverServiceParser = new GetDriverServiceParser(mBundle);
            mGetDriverServiceParser.setCallback(new GetDriverServiceParser.Callback() {
                @Override
                public void onSuccess(GetDriverServiceDTO getDriverServiceDTO) {
                    fetchDriverServiceSuccess(getDriverServiceDTO);
                }

                @Override
                public void onFailure(Exception e) {
                    fetchDriverServiceException(e);
                }
            });

            mPutDriverServiceParser = new PutDriverServiceParser(mBundle);
            mPutDriverServiceParser.setCallback(new PutDriverServiceParser.Callback() {
                @Override
                public void onSuccess() {
                    updateDriverServiceSuccess();
                }

                @Override
                public void onFailure(Exception e) {
                    updateDriverServiceException(e);
                }
            });
        }


    }

    /**
     * Clears all three profile-derived fields before the request, so the Call row and the reminder
     * treat the profile as not loaded until fresh data arrives. The request is sent only once
     * SessionProvideModel grants a driver session and passes its sessionId.
     */
    private void fetchDriverProfile() {
        mCarriers = null;
        mCarrierRelations = null;
        mCarrierPhoneNumbers = null;


        mFetchingProfile = true;
        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, session ->
                mGetDriverProfileCaller.fetch(session.sessionId));
    }

    /**
     * Keeps only carriers that have a relation with the same carrierId. For example, carriers with
     * ids 1 and 2 and relations only for id 2 yield a single entry, for carrier 2. Each entry
     * takes its name in the current language. The expiry reminder check runs at the end, once
     * relations are available. No adapter refresh happens here.
     */
    private void fetchDriverProfileSuccess(GetDriverProfileDTO getDriverProfileDTO) {
        mFetchingProfile = false;

        mCarriers = getDriverProfileDTO.carriers;
        mCarrierRelations = getDriverProfileDTO.carrierRelations;

        mCarrierPhoneNumbers = new ArrayList<>();

        if (getDriverProfileDTO.carriers != null) {
            for (GetDriverProfileDTO.Carrier carrier : getDriverProfileDTO.carriers) {
                boolean hasRelation = false;

                if (getDriverProfileDTO.carrierRelations != null) {
                    for (GetDriverProfileDTO.CarrierRelation carrierRelation : getDriverProfileDTO.carrierRelations) {
                        if (carrierRelation.carrierId == carrier.carrierId) {
                            hasRelation = true;
                            break;
                        }
                    }
                }

                if (!hasRelation) {
                    continue;
                }

                String name = carrier.name.get(UIResource.getCurrentLanguageString(this));
                String phoneNumber = carrier.phoneNumber;

                mCarrierPhoneNumbers.add(new CarrierPhoneNumberContainer(name, phoneNumber));
            }
        }

        checkRelationshipRemindHash();
    }

    /**
     * Only the flag is cleared. The profile fields nulled at the start of the fetch stay null, so
     * the Call row refetches on its next tap.
     */
    private void fetchDriverProfileException(Exception e) {
        mFetchingProfile = false;
        e.printStackTrace();
    }

    /**
     * Nulls the code first, so the row reads empty and the PairingCode tap waits until the new
     * code arrives.
     */
    private void fetchDriverCode() {
        mDriverCode = null;

        mFetchingCode = true;
        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, session ->
                mGetDriverCodeCaller.fetch(session.sessionId));
    }

    /**
     * Stores the code from the response and refreshes the rows so the pairing code text updates.
     */
    private void fetchDriverCodeSuccess(GetDriverCodeDTO getDriverCodeDTO) {
        mFetchingCode = false;
        mDriverCode = getDriverCodeDTO.code;

        mMoreAdapter.update();
    }

    /**
     * The code stays null after a failure. The next PairingCode tap starts a new fetch because
     * mFetchingCode is cleared here.
     */
    private void fetchDriverCodeException(Exception e) {
        mFetchingCode = false;
        e.printStackTrace();
    }

    /**
     * Nulls the service list so the Services row and checkFresh wait for the fresh response.
     */
    private void fetchDriverService() {
        mDriverServices = null;

        mFetchingServices = true;
        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, session ->
                mGetDriverServiceCaller.fetch(session.sessionId));
    }

    /**
     * After storing the ids, runs checkFresh, which may open the service picker if this is the
     * first launch.
     */
    private void fetchDriverServiceSuccess(GetDriverServiceDTO getDriverServiceDTO) {
        mFetchingServices = false;
        mDriverServices = getDriverServiceDTO.serviceIds;

        mMoreAdapter.update();
        checkFresh();
    }

    /**
     * Leaves mDriverServices null. The next Services tap fetches again because the flag is
     * cleared.
     */
    private void fetchDriverServiceException(Exception e) {
        mFetchingServices = false;
        e.printStackTrace();
    }

    /**
     * Shows the blocking loading dialog, then sends the put request with only the session id. The
     * new code is read from the response in updateDriverCodeSuccess.
     */
    private void updateDriverCode() {
        mLoadingDialog.show();

        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, session ->
                mPutDriverCodeCaller.fetch(session.sessionId));
    }

    /**
     * The dialog is dismissed before the result is checked. When result is false, mDriverCode
     * keeps the "" set by resetPairingCode, so the row stays blank until the next fetch on resume.
     */
    private void updateDriverCodeSuccess(PutDriverCodeDTO putDriverCodeDTO) {
        mLoadingDialog.dismiss();

        if (putDriverCodeDTO.result) {
            mDriverCode = putDriverCodeDTO.code;
            mMoreAdapter.update();

            ToastUtils.show(this, R.string.more_update_pairing_code_success);
        }
        else {
            ToastUtils.show(this, R.string.common_exception);
        }
    }

    /**
     * Failure offers a retry that repeats updateDriverCode, with its own loading dialog.
     * cancelable(false) forces an explicit retry or cancel choice.
     */
    private void updateDriverCodeException(Exception e) {
        mLoadingDialog.dismiss();

        Dialog dialog = new com.afollestad.materialdialogs.MaterialDialog(getActivity(), com.afollestad.materialdialogs.MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                .message(R.string.more_update_pairing_code_failure, null, null)
                .positiveButton(R.string.common_control_button_retry, null, materialDialog -> {
                    updateDriverCode();

                    materialDialog.dismiss();
                    return null;
                })
                .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                    materialDialog.dismiss();
                    return null;
                })
                .cancelable(false);

        dialog.show();
        ensureDialogSafe(dialog);
    }

    /**
     * The list is stored as pending before the request, so the success handler commits exactly
     * what was sent and the retry button can resend it.
     */
    private void updateDriverService(final List<Integer> driverServices) {
        mLoadingDialog.show();

        mPendingDriverServices = driverServices;
        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, session ->
                mPutDriverServiceCaller.fetch(session.sessionId, driverServices));
    }

    /**
     * Commits the pending selection only now that the server has accepted it, refreshes the
     * Services row, then clears the pending list.
     */
    private void updateDriverServiceSuccess() {
        mLoadingDialog.dismiss();

        mDriverServices = mPendingDriverServices;
        mMoreAdapter.update();

        mPendingDriverServices = null;
        ToastUtils.show(this, R.string.more_update_service_success);
    }

    /**
     * Retry resends the same pending list. Because mPendingDriverServices is cleared only on
     * success, it survives repeated failures, and if it is null the retry just closes the dialog.
     */
    private void updateDriverServiceException(Exception e) {
        mLoadingDialog.dismiss();

        Dialog dialog = new com.afollestad.materialdialogs.MaterialDialog(getActivity(), com.afollestad.materialdialogs.MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                .message(R.string.more_update_service_failure, null, null)
                .positiveButton(R.string.common_control_button_retry, null, materialDialog -> {
                    if (mPendingDriverServices != null) {
                        updateDriverService(mPendingDriverServices);
                    }

                    materialDialog.dismiss();
                    return null;
                })
                .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                    materialDialog.dismiss();
                    return null;
                })
                .cancelable(false);

        dialog.show();
        ensureDialogSafe(dialog);
    }

    /**
     * Without a BaseActivity the label is not read and the row keeps showing "". Otherwise the
     * version label is stored and the rows are refreshed.
     */
    private void getVersionCode() {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            return;
        }

        mVersionCode = CommonUtil.getAppVersionLabelString(baseActivity);
        mMoreAdapter.update();
    }

    /**
     * Returns early when there is no activity, since the picker needs one to build its dialog.
     */
    private void showDriverService() {
        if (getActivity() == null) {
            return;
        }

        List<ServiceContainer> acceptServices = new ArrayList<>();
        // Works on a copy of the runtime service list, and only services with driverOption set are
        // offered, in list order. If none qualify, the method returns without showing anything.
        List<GetServiceListDTO.Service> serviceList = new ArrayList<>(mRuntimeDataCommon.listService());

        for (GetServiceListDTO.Service service : serviceList) {
            if (!service.driverOption) {
                continue;
            }

            acceptServices.add(new ServiceContainer(service.serviceId, service.name.get(UIResource.getCurrentLanguageString(this))));
        }

        if (acceptServices.size() == 0) {
            return;
        }

        // Preselects the positions of services already accepted. For example, options with ids [5,
        // 7, 9] and mDriverServices [9, 5] give preselected indices [0, 2]. When services are
        // unknown, nothing is preselected.
        List<Integer> selectedIndices = new ArrayList<>();
        if (mDriverServices != null) {
            for (int i = 0; i < acceptServices.size(); i++) {
                ServiceContainer container = acceptServices.get(i);

                if (mDriverServices.contains(container.serviceId)) {
                    selectedIndices.add(i);
                }
            }
        }

        List<String> serviceNameList = new ArrayList<>();
        for (ServiceContainer container : acceptServices) {
            serviceNameList.add(container.name);
        }

        // noAutoDismiss keeps the dialog open when OK is pressed; the selection handler dismisses
        // it after sending the update.
        com.afollestad.materialdialogs.MaterialDialog dialog = new com.afollestad.materialdialogs.MaterialDialog(getActivity(), com.afollestad.materialdialogs.MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                .title(R.string.more_item_service_title, null)
                .positiveButton(R.string.common_control_button_ok, null, null)
                .noAutoDismiss();

        // The two true flags are waitForPositiveButton and allowEmptySelection, so the handler
        // runs only on OK and may receive no indices, which sends an empty service list. Each
        // chosen index is mapped back to a serviceId through acceptServices, and indices out of
        // range are dropped.
        DialogMultiChoiceExtKt.listItemsMultiChoice(dialog, null, serviceNameList, null, Ints.toArray(selectedIndices),
                true, true, (materialDialog, integers, charSequences) -> {
                    if (getActivity() == null) {
                        return null;
                    }

                    List<Integer> indexList = new ArrayList<>(integers.length);
                    for (int i : integers) {
                        indexList.add(i);
                    }

                    List<Integer> driverServices = new ArrayList<>();
                    for (Integer index : indexList) {
                        if (ArrayUtil.inRange(acceptServices, index)) {
                            driverServices.add(acceptServices.get(index).serviceId);
                        }
                    }

                    updateDriverService(driverServices);

                    materialDialog.dismiss();
                    return null;
                }).show();

        ensureDialogSafe(dialog);
    }

    /**
     * Blanks the code before the request, so the row empties at once and a PairingCode tap during
     * the reset shows the wait toast instead of another confirmation.
     */
    private void resetPairingCode() {
        mDriverCode = "";
        mMoreAdapter.update();

        updateDriverCode();
    }

    private void carrierPhoneNumbers() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }


        // An empty list, which happens when no carrier has a matching relation, shows the "no
        // numbers" toast instead of a dialog.
        if (mCarrierPhoneNumbers != null && mCarrierPhoneNumbers.size() > 0) {
            List<String> items = new ArrayList<>();
            for (CarrierPhoneNumberContainer container : mCarrierPhoneNumbers) {
                items.add(container.name);
            }

            com.afollestad.materialdialogs.MaterialDialog dialog = new com.afollestad.materialdialogs.MaterialDialog(activity, com.afollestad.materialdialogs.MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                    .title(R.string.more_call_title, null)
                    .cancelable(true);

            // With waitForPositiveButton false, a tap on a name immediately calls that carrier's
            // number. The index is checked against mCarrierPhoneNumbers again at tap time, and the
            // number dialed is logged as an "action" event.
            DialogListExtKt.listItems(dialog, null, items, null, false, (materialDialog, index, text) -> {
                if (ArrayUtil.inRange(mCarrierPhoneNumbers, index)) {
                    String phoneNumber = mCarrierPhoneNumbers.get(index).phoneNumber;
                    makeCall(phoneNumber);

                    Answers.getInstance().logCustom(new CustomEvent("action")
                            .putCustomAttribute("More-Call", phoneNumber));
                }

                return null;
            }).show();

            ensureDialogSafe(dialog);
        }
        else {
            ToastUtils.show(this, R.string.more_call_empty);
        }
    }

    /**
     * The "android.intent.action.CALL" action places the call directly and needs the CALL_PHONE
     * permission. Any exception from startActivity, for example when the permission is not
     * granted, is caught and printed, so the tap simply has no effect.
     */
    private void makeCall(String phoneNumber) {
        Intent intent = new Intent("android.intent.action.CALL");
        intent.setData(Uri.parse(String.format("tel:%s", phoneNumber)));
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers seven fixed scales, from 0.875 to 1.850. The stored scale is matched by exact float
     * equality; for example, 1.125f selects index 2. A stored value outside the list leaves
     * selectedIndex at -1, so nothing is preselected.
     */
    private void fontScale() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        List<FloatOptionContainer> scaleOptions = new ArrayList<>();
        scaleOptions.add(new FloatOptionContainer(getStringSafety(R.string.more_fontscale_s), 0.875f));
        scaleOptions.add(new FloatOptionContainer(getStringSafety(R.string.more_fontscale_m), 1.000f));
        scaleOptions.add(new FloatOptionContainer(getStringSafety(R.string.more_fontscale_l), 1.125f));
        scaleOptions.add(new FloatOptionContainer(getStringSafety(R.string.more_fontscale_xl), 1.250f));
        scaleOptions.add(new FloatOptionContainer(getStringSafety(R.string.more_fontscale_xxl), 1.375f));
        scaleOptions.add(new FloatOptionContainer(getStringSafety(R.string.more_fontscale_xxxl), 1.500f));
        scaleOptions.add(new FloatOptionContainer(getStringSafety(R.string.more_fontscale_xxxxl), 1.850f));

        int selectedIndex = -1;
        float currentScale = BaseContextWrapper.getAppFontScale(activity);
        for (int index = 0; index < scaleOptions.size(); index += 1) {
            FloatOptionContainer option = scaleOptions.get(index);

            if (option.value == currentScale) {
                selectedIndex = index;
                break;
            }
        }

        List<String> labels = new ArrayList<>();
        for (FloatOptionContainer option : scaleOptions) {
            labels.add(option.name);
        }

        com.afollestad.materialdialogs.MaterialDialog dialog = new com.afollestad.materialdialogs.MaterialDialog(getActivity(), com.afollestad.materialdialogs.MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                .title(R.string.common_control_please_select, null)
                .positiveButton(R.string.common_control_button_ok, null, null)
                .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                    materialDialog.dismiss();
                    return null;
                })
                .noAutoDismiss();

        // waitForPositiveButton is true, so the handler runs on OK. It stores the chosen scale
        // through BaseContextWrapper, shows a toast that a restart applies it, logs the value, and
        // then asks the host for a restart.
        DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, null, labels, null, selectedIndex,
                true, (materialDialog, index, text) -> {
                    Activity _activity = getActivity();

                    if (_activity != null) {
                        if ( ArrayUtil.inRange(scaleOptions, index) ) {
                            FloatOptionContainer scaleOption = scaleOptions.get(index);
                            float fontScale = scaleOption.value;

                            BaseContextWrapper.setAppFontScale(_activity, fontScale);

                            ToastUtils.show(_activity, R.string.more_fontscale_change_restart_apply);

                            Answers.getInstance().logCustom(new CustomEvent("action")
                                    .putCustomAttribute("More-FontScale", String.valueOf(fontScale)));

                            if (mCallback != null) {
                                mCallback.onRequireRestart();
                            }
                        }
                    }

                    return null;
                }).show();

        ensureDialogSafe(dialog);
    }

    /**
     * Two-step editor for one notification item. The vibration chooser comes first, its OK opens
     * the sound chooser, and the sound chooser's OK stores both choices combined into one bit set.
     */
    private void notificationSetting(final NotificationModel.NotificationSettingItem setting) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Vibration flags are the bits 2, 4, 8 and 16 and sound flags the bits 32 to 512, so the
        // two groups never overlap and a bitwise OR of one from each can be split apart again.
        List<IntegerOptionContainer> vibrationOptions = new ArrayList<>();
        vibrationOptions.add(new IntegerOptionContainer(getStringSafety(R.string.more_notify_vibrate_none), 2));
        vibrationOptions.add(new IntegerOptionContainer(getStringSafety(R.string.more_notify_vibrate_short), 4));
        vibrationOptions.add(new IntegerOptionContainer(getStringSafety(R.string.more_notify_vibrate_middle), 8));
        vibrationOptions.add(new IntegerOptionContainer(getStringSafety(R.string.more_notify_vibrate_long), 16));

        List<String> vibrationLabels = new ArrayList<>();
        for (IntegerOptionContainer option : vibrationOptions) {
            vibrationLabels.add(option.name);
        }

        List<IntegerOptionContainer> soundOptions = new ArrayList<>();
        soundOptions.add(new IntegerOptionContainer(getStringSafety(R.string.more_notify_sound_none), 32));
        soundOptions.add(new IntegerOptionContainer(getStringSafety(R.string.more_notify_sound_alert), 64));
        soundOptions.add(new IntegerOptionContainer(getStringSafety(R.string.more_notify_sound_alarm), 128));
        soundOptions.add(new IntegerOptionContainer(getStringSafety(R.string.more_notify_sound_notification), 256));
        soundOptions.add(new IntegerOptionContainer(getStringSafety(R.string.more_notify_sound_current), 512));

        List<String> soundLabels = new ArrayList<>();
        for (IntegerOptionContainer option : soundOptions) {
            soundLabels.add(option.name);
        }

        // Decodes the stored value by testing each option's bit. The last matching option in each
        // group wins. For example, 130 (2 | 128) selects vibration index 0 and sound index 2. A
        // group with no bit set falls back to its first option.
        int currentSetting = NotificationModel.getItemSetting(activity, setting);

        // Mutable holders let the selection lambdas record the current choice while the variables
        // themselves stay effectively final.
        MutableInt vibrationValue = new MutableInt();
        MutableInt soundValue = new MutableInt();

        int vibrationIndex = -1;
        for (int i = 0; i < vibrationOptions.size() ; i++) {
            IntegerOptionContainer option = vibrationOptions.get(i);

            if ((option.value & currentSetting) == option.value) {
                vibrationValue.setValue(option.value);
                vibrationIndex = i;
            }
        }

        if (vibrationIndex == -1 && vibrationOptions.size() > 0) {
            vibrationValue.setValue(vibrationOptions.get(0).value);
            vibrationIndex = 0;
        }

        int soundIndex = -1;
        for (int i = 0; i < soundOptions.size() ; i++) {
            IntegerOptionContainer option = soundOptions.get(i);

            if ((option.value & currentSetting) == option.value) {
                soundValue.setValue(option.value);
                soundIndex = i;
            }
        }

        if (soundIndex == -1 && soundOptions.size() > 0) {
            soundValue.setValue(soundOptions.get(0).value);
            soundIndex = 0;
        }

        com.afollestad.materialdialogs.MaterialDialog mainDialog = new com.afollestad.materialdialogs.MaterialDialog(getActivity(), com.afollestad.materialdialogs.MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                .title(R.string.common_control_please_select, null)
                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                    // Combines the two choices. For example, vibration 8 and sound 64 store 72,
                    // which getNotificationSettingDescription later reads back as the medium
                    // vibrate and alert sound labels.
                    int value = vibrationValue.getValue() | soundValue.getValue();

                    NotificationModel.setItemSetting(activity, setting, value);
                    mMoreAdapter.update();

                    ToastUtils.show(activity, R.string.more_notify_change_applied);

                    Answers.getInstance().logCustom(new CustomEvent("action")
                            .putCustomAttribute("More-NotificationSetting", String.format(Locale.getDefault(), "%s:%d", setting.toString(), value)));

                    materialDialog.dismiss();
                    return null;
                })
                .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                    materialDialog.dismiss();
                    return null;
                })
                .noAutoDismiss();

        // waitForPositiveButton is false, so every tap immediately records the sound bit and
        // starts a preview of it. Preview errors are printed and do not stop the selection.
        com.afollestad.materialdialogs.MaterialDialog soundDialog = DialogSingleChoiceExtKt.listItemsSingleChoice(mainDialog, null, soundLabels, null, soundIndex,
                false, (materialDialog, index, text) -> {
                    Activity _activity = getActivity();

                    if (_activity != null) {
                        if ( ArrayUtil.inRange(soundOptions, index) ) {
                            IntegerOptionContainer option = soundOptions.get(index);
                            int value = option.value;

                            soundValue.setValue(value);

                            try {
                                NotificationModel.startPreviewItemSetting(_activity, value);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    return null;
                });

        // Stops any running preview whenever this dialog closes, whether through OK or cancel.
        soundDialog.setOnDismissListener(dialogInterface -> {
            try {
                NotificationModel.stopPreviewItemSetting();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Vibration chooser. OK shows the sound chooser before dismissing itself; cancel ends the
        // flow without saving. Taps record the bit and preview it, just as in the sound chooser.
        com.afollestad.materialdialogs.MaterialDialog vibrationDialog = DialogSingleChoiceExtKt.listItemsSingleChoice(new com.afollestad.materialdialogs.MaterialDialog(getActivity(), com.afollestad.materialdialogs.MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                        .title(R.string.common_control_please_select, null)
                        .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                            soundDialog.show();

                            materialDialog.dismiss();
                            return null;
                        })
                        .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                            materialDialog.dismiss();
                            return null;
                        })
                        .noAutoDismiss(), null, vibrationLabels, null, vibrationIndex,
                    false, (materialDialog, index, text) -> {
                        Activity _activity = getActivity();

                        if (_activity != null) {
                            if ( ArrayUtil.inRange(vibrationOptions, index) ) {
                                IntegerOptionContainer option = vibrationOptions.get(index);
                                int value = option.value;

                                vibrationValue.setValue(value);

                                try {
                                    NotificationModel.startPreviewItemSetting(_activity, value);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        return null;
                    });

        // Stops the vibration preview when this chooser closes, including the hand-off to the
        // sound chooser.
        vibrationDialog.setOnDismissListener(dialogInterface -> {
            try {
                NotificationModel.stopPreviewItemSetting();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Only the vibration chooser is shown here; the sound chooser appears only from its OK
        // button.
        vibrationDialog.show();

        ensureDialogSafe(vibrationDialog);
        ensureDialogSafe(soundDialog);
    }

    private void logout() {
        if (mCallback != null) {
            mCallback.onRequireLogout();
        }
    }

    private void shutdown() {
        if (mCallback != null) {
            mCallback.onRequireShutdown();
        }
    }

    /**
     * Sends one test notification at once and a second one 10000 ms later on the main thread. The
     * delayed one calls getActivity again when it runs, not with the activity captured now.
     */
    private void testNotification() {

        if (getActivity() == null) {
            return;
        }

        NotificationModel.testNotification(getActivity(), getStringSafety(R.string.more_info_test_notification_notification_1));

        UIApplication.runOnMainThread(() -> NotificationModel.testNotification(getActivity(), getStringSafety(R.string.more_info_test_notification_notification_2)), 10000L);
    }

    /**
     * One-time prompt on first launch. The "app-fresh-launch" preference defaults to true, and
     * only when services are loaded and no service fetch is running does it open the picker and
     * store false, so every later call skips it.
     */
    private synchronized void checkFresh() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }


        boolean shouldShowService = UIPreference.create(activity).get("app-fresh-launch", true);
        boolean servicesReady = mDriverServices != null && !mFetchingServices;

        if (shouldShowService && servicesReady) {
            showDriverService();

            UIPreference.create(activity).setAsyncAndCommit("app-fresh-launch", false);
        }
    }

    /**
     * Shows the expiry reminder at most once for each distinct set of expiring relations. It needs
     * the server config switch on and profile relations loaded with no profile fetch running.
     */
    private synchronized void checkRelationshipRemindHash() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        boolean carriersReady = mCarrierRelations != null && !mFetchingProfile;

        ServerConfigDTO serverConfig = ServerConfiguration.getServerConfigDTO();
        boolean remindEnable = serverConfig.driver.relationshipRemindEnable;
        int remindFirst = serverConfig.driver.relationshipRemindFirst;
        int remindSecond = serverConfig.driver.relationshipRemindSecond;

        if (remindEnable && carriersReady) {
            long currentTime = ServerTime.getServerTime();
            List<GetDriverProfileDTO.CarrierRelation> toRemindList = new ArrayList<>();

            for (GetDriverProfileDTO.CarrierRelation relation : mCarrierRelations) {
                // A relation is listed when the remaining time, typeValidTo minus the current
                // server time, is at or below either configured threshold. This also covers
                // relations already past, whose remaining time is negative.
                if (relation.typeValidTo - currentTime <= remindFirst
                        || relation.typeValidTo - currentTime <= remindSecond) {
                    toRemindList.add(relation);
                }
            }

            if (toRemindList.size() > 0) {
                // The key is the concatenation of carrierId, type and typeValidTo for each listed
                // relation. For example, carrierId 12, type 3 and typeValidTo 500 give "123500". A
                // key equal to the stored one means this set was already shown, so no dialog
                // appears.
                StringBuilder hashStringBuilder = new StringBuilder();
                for (GetDriverProfileDTO.CarrierRelation relation : toRemindList) {
                    hashStringBuilder.append(relation.carrierId);
                    hashStringBuilder.append(relation.type);
                    hashStringBuilder.append(relation.typeValidTo);
                }

                String hashString = UIPreference.create(activity).get("latest-relationship-remind-hash", "");
                if (!StringUtils.equals(hashString, hashStringBuilder.toString())) {
                    StringBuilder messageBuilder = new StringBuilder();

                    messageBuilder.append(getStringSafety(R.string.more_relationshipremind_message_prefix));
                    for (GetDriverProfileDTO.CarrierRelation relation : toRemindList) {
                        // Relations whose carrier is absent from mCarriers are left out of the
                        // message but still count toward the key.
                        GetDriverProfileDTO.Carrier relationCarrier = mCarriers == null ? null : getCarrier(relation.carrierId, mCarriers);
                        if (relationCarrier == null) {
                            continue;
                        }

                        // typeValidTo is multiplied by 1000 to build the Date, so it is treated as
                        // seconds, while Date expects milliseconds.
                        messageBuilder.append(String.format(getStringSafety(R.string.more_relationshipremind_message_format),
                                relationCarrier.name.get(UIResource.getCurrentLanguageString(this)),
                                EnumTranslator.translate(mRuntimeDataCommon, "DriverType", relation.type, UIResource.getCurrentLanguage(this)),
                                DateTimeUtils.getFormatter(activity).getRelativeTime("dd/MM", new Date(relation.typeValidTo * 1000L))));
                    }

                    com.afollestad.materialdialogs.MaterialDialog dialog = new com.afollestad.materialdialogs.MaterialDialog(activity, com.afollestad.materialdialogs.MaterialDialog.Companion.getDEFAULT_BEHAVIOR())
                            .title(R.string.more_relationshipremind_title, null)
                            .message( null, messageBuilder.toString(),  null)
                            .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                                materialDialog.dismiss();

                                return null;
                            })
                            .cancelable(false);

                    dialog.show();
                    ensureDialogSafe(dialog);

                    // The key is saved only after the dialog is shown, so the same set never
                    // prompts twice, but any change to the set prompts again.
                    UIPreference.create(activity).setAsyncAndCommit("latest-relationship-remind-hash", hashStringBuilder.toString());
                }

            }
        }
    }

    /**
     * Lists the label of every set flag, not just one per group, joined with ", ". For example, 4
     * | 64 gives the short vibrate label then the alert sound label. A value of 0 gives "". With
     * no activity, the result is "".
     */
    private String getNotificationSettingDescription(NotificationModel.NotificationSettingItem item) {
        Activity activity = getActivity();

        if (activity == null) {
            return "";
        }

        List<String> descriptions = new ArrayList<>();

        int value = NotificationModel.getItemSetting(activity, item);
        // vibration
        {
            if ((value & 2) == 2) {
                descriptions.add(getStringSafety(R.string.more_notify_vibrate_none));
            }

            if ((value & 4) == 4) {
                descriptions.add(getStringSafety(R.string.more_notify_vibrate_short));
            }

            if ((value & 8) == 8) {
                descriptions.add(getStringSafety(R.string.more_notify_vibrate_middle));
            }

            if ((value & 16) == 16) {
                descriptions.add(getStringSafety(R.string.more_notify_vibrate_long));
            }
        }
        // sound
        {
            if ((value & 32) == 32) {
                descriptions.add(getStringSafety(R.string.more_notify_sound_none));
            }

            if ((value & 64) == 64) {
                descriptions.add(getStringSafety(R.string.more_notify_sound_alert));
            }

            if ((value & 128) == 128) {
                descriptions.add(getStringSafety(R.string.more_notify_sound_alarm));
            }

            if ((value & 256) == 256) {
                descriptions.add(getStringSafety(R.string.more_notify_sound_notification));
            }

            if ((value & 512) == 512) {
                descriptions.add(getStringSafety(R.string.more_notify_sound_current));
            }
        }

        return StringUtils.join(descriptions, ", ");
    }

    /**
     * Linear search by carrierId. Returns the first match, or null when there is none.
     */
    private GetDriverProfileDTO.Carrier getCarrier(int carrierId, Collection<GetDriverProfileDTO.Carrier> carriers) {
        for (GetDriverProfileDTO.Carrier carrier : carriers) {
            if (carrier.carrierId == carrierId) {
                return carrier;
            }
        }

        return null;
    }

    // region Callback

    public interface Callback {
        /**
         * Host-side actions the fragment cannot perform itself. They are invoked only after user
         * confirmation, or after a font scale choice or a restart request from the profile child.
         */
        void onRequireLogout();
        void onRequireShutdown();
        void onRequireRestart();
    }

    /**
     * Null until setCallback is called. Every call site checks for null before use.
     */
    private Callback mCallback;

    // endregion Callback

    private class ServiceContainer {
        /**
         * Pairs a selectable service id with its localized name, so an index chosen in the picker
         * can be mapped back to the id.
         */
        final int serviceId;
        final String name;

        ServiceContainer(int _serviceId, String _name) {
            serviceId = _serviceId;
            name = _name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private class CarrierPhoneNumberContainer {
        /**
         * The localized carrier name shown in the call list, and the number dialed when that name
         * is tapped.
         */
        final String name;
        final String phoneNumber;

        CarrierPhoneNumberContainer(String _name, String _phoneNumber) {
            name = _name;
            phoneNumber = _phoneNumber;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "%s (%s)", name, phoneNumber);
        }
    }

    private class FloatOptionContainer {
        /**
         * Pairs a label with a font scale factor. value is compared by exact equality against the
         * stored scale.
         */
        final String name;
        final float value;

        FloatOptionContainer(String _name, float _value) {
            name = _name;
            value = _value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private class IntegerOptionContainer {
        /**
         * Pairs a label with a single notification flag bit, tested against and ORed into the
         * stored setting.
         */
        final String name;
        final int value;

        IntegerOptionContainer(String _name, int _value) {
            name = _name;
            value = _value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private class IntSelectionContainer {
        public int selected;
    }
}
